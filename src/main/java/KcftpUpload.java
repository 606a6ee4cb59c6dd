import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * This class is used to upload files asynchronically to the ftp server. It uses a progressbar and
 * textlabels to report about the progress of the upload.
 */
public class KcftpUpload extends javax.swing.JDialog implements Runnable {

    private Thread thread;

    private String externalFileName;
    private String localFileName;

    private CRunKcftp parent;

    private ArrayList lastSecond = new ArrayList();
    private ArrayList lastProgress = new ArrayList();

    private volatile boolean stop = false;

    private long totalSize;

    private long progress;

    private javax.swing.JLabel fileNameLabel;
    private javax.swing.JButton jButton1;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JLabel percentageProgressLabel;
    private javax.swing.JLabel speedLabel;
    private javax.swing.JLabel timeRemainingLabel;

    /** Creates new form KcftpUpload */
    public KcftpUpload(CRunKcftp p, String Local, String External) {
        // A non-modal dialog owned by the runtime's window, so the host window stays responsive
        // during the upload.
        super(p.rh.rhWindow, false);

        initComponents();

        externalFileName = External;
        localFileName = Local;

        parent = p;

        fileNameLabel.setText("Uploading " + Local);

        // The upload starts as soon as the dialog is built, before any caller shows it.
        thread = new Thread(this);
        thread.start();
    }


    private void initComponents() {//GEN-BEGIN:initComponents
        fileNameLabel = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();
        timeRemainingLabel = new javax.swing.JLabel();
        percentageProgressLabel = new javax.swing.JLabel();
        speedLabel = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        fileNameLabel.setText("jLabel1");

        speedLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

        jButton1.setText("Cancel");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 460, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(fileNameLabel)
                                .addContainerGap(416, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(37, 37, 37)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(timeRemainingLabel, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(percentageProgressLabel, GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(speedLabel, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(jProgressBar1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE))
                                .addGap(37, 37, 37))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 133, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(fileNameLabel)
                                .addGap(21, 21, 21)
                                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(timeRemainingLabel)
                                        .addComponent(speedLabel)
                                        .addComponent(percentageProgressLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jButton1)
                                .addContainerGap(28, Short.MAX_VALUE))
        );
        pack();
    }//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        this.abort();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Rounds to Rpl decimals: Round(12.3456f, 2) is 1234.56 rounded to 1235, divided by 100,
     * giving 12.35.
     */
    private Float Round(float Rval, int Rpl) {
        float p = (float) Math.pow(10, Rpl);
        float m = (Rval * p);
        float n = Math.round(m);
        return n / p;
    }

    public void abort() {
        stop = true;
    }

    //This is the run procedure of the thread
    public void run() {
        //If the server is open, do:
        if (parent.ftp.serverIsOpen()) {
            String Dir = "";
            // Splits after the last "/": "a/b/c.txt" gives Dir "a/b/" and name "c.txt", "/c.txt"
            // gives Dir "/", the root. The field is overwritten with the bare name.
            if (externalFileName.contains("/")) {
                Dir = externalFileName.substring(0, externalFileName.lastIndexOf("/") + 1);
                externalFileName = externalFileName.substring(externalFileName.lastIndexOf("/") + 1);
            }
            try {
                if (parent.currentDir != null) {
                    parent.ftp.cd("/");
                    parent.ftp.cd(parent.currentDir);
                }
                // Dir is entered from the root, not relative to currentDir, so a path in the
                // external name overrides currentDir.
                if (!Dir.equals("")) {
                    parent.ftp.cd("/");
                    parent.ftp.cd(Dir);
                }
                sun.net.TelnetOutputStream TOS = parent.ftp.put(externalFileName);//put function
                //Set some object to null (these will be used lateron for closing)
                FileInputStream FIS = null;
                BufferedInputStream BIS = null;
                DataInputStream DIS = null;
                try {
                    File f = new File(localFileName);
                    // Read before the file is opened. It stays 0 if the file is missing, and the
                    // open below then throws into the catch.
                    totalSize = f.length();
                    //setvariables
                    FIS = new FileInputStream(f);
                    BIS = new BufferedInputStream(FIS);
                    DIS = new DataInputStream(BIS);
                    byte[] data = new byte[1024];
                    int readLength = 0;
                    // stop is checked before each read, so a cancel takes effect after at most one
                    // more 1024-byte chunk.
                    while ((!stop) && ((readLength = DIS.read(data)) != -1)) {
                        TOS.write(data, 0, readLength);
                        progress += readLength;
                        Long currentTime = new Long(Calendar.getInstance().getTimeInMillis());
                        // lastSecond and lastProgress are parallel lists. Index i in both
                        // describes the same chunk, so entries are added and removed in pairs.
                        lastSecond.add(currentTime);
                        lastProgress.add(new Long(readLength));

                        // Keep only the chunks of the last second for the speed calculation
                        while ((lastSecond.size() > 0) && (currentTime - ((Long) lastSecond.get(0)) >= 1000)) {
                            lastSecond.remove(0);
                            lastProgress.remove(0);
                        }
                        // The labels are only refreshed while the dialog is shown. Progress and
                        // the speed window are tracked either way.
                        if (this.isVisible()) {
                            fileNameLabel.setText("Uploading " + localFileName + " (" + new Long(progress).toString() + " of " + new Long(totalSize).toString() + ")");
                            timeRemainingLabel.setText(getRemainingTime() + " Remaining");
                            // Truncated, not rounded: 1023 of 2048 bytes shows 49%.
                            percentageProgressLabel.setText(new Integer((int) (((float) progress / (float) totalSize) * 100)).toString() + "% done");
                            speedLabel.setText(Round(getSpeed() / 1024f, 2).toString() + " KBytes/sec");
                            jProgressBar1.setValue((int) (((float) progress / (float) totalSize) * 100));
                        }
                    }
                    TOS.flush();
                } catch (Exception e) {
                    // the local file is missing or unreadable: the remote file is left empty or cut short
                    parent.lastError = e.toString();
                }
                //Close the streams
                try {
                    if (FIS != null) {
                        FIS.close();
                    }
                    if (BIS != null) {
                        BIS.close();
                    }
                    if (DIS != null) {
                        DIS.close();
                    }
                    if (TOS != null) {
                        TOS.close();
                    }
                } catch (Exception e) {
                }
                //If you click stop in the window, the server must reset!
                if (stop) {
                    this.abortAndReset();
                }
            } catch (Exception e) {
                // Only cd and put failures reach here. Read errors are kept by the inner catch, close
                // errors are swallowed.
                parent.lastError = parent.ftp.getResponseString();  //Fetch error if failed.
            }
        }
        // Runs whether the server was closed, the upload failed or it was cancelled. After run
        // returns, isUploading reports false.
        this.setVisible(false);
    }

    /**
     * Closes and reopens the connection, logs in again and restores binary or ascii mode, so the
     * shared client is usable after a cancelled transfer. It is tried once: on a failure
     * lastError holds the reply.
     */
    private void abortAndReset() {
        boolean done = false;
        while (!done) {

            try {
                parent.ftp.closeServer();
                parent.ftp.openServer(parent.host, parent.port);
                parent.ftp.login(parent.userName, parent.password);
                if (parent.binary) {
                    parent.ftp.binary();
                } else {
                    parent.ftp.ascii();
                }
                done = true;
            } catch (Exception e) {
                // No second attempt: lastError keeps the reply that refused it.
                parent.lastError = parent.ftp.getResponseString();
                done = true;
            }
        }
    }

    private String getRemainingTime() {
        // Remaining bytes divided by the current bytes per second: 300000 left at 2000 gives 150
        // s, shown as "2 min 30 sec".
        long seconds = (long) (((double) (totalSize - progress) / (double) (this.getSpeed())));
        String result = "";
        int minutes = 0;
        while (seconds > 59) {
            minutes++;
            seconds -= 60;
        }

        if (minutes > 0) {
            result += new Integer(minutes).toString() + " min ";
        }

        result += new Integer((int) seconds).toString() + " sec";

        return result;
    }

    public int getSpeed() {
        float factor = 1.0f;
        if (lastSecond.size() > 0) {
            // The window holds at most one second of chunks. If the oldest is younger than that,
            // the sum is scaled up to bytes per second: 40000 bytes with the oldest chunk 250 ms
            // old gives factor 4, so 160000.
            long difference = Calendar.getInstance().getTimeInMillis() - (Long) lastSecond.get(0);
            if (difference > 0 && difference < 1000) {
                factor = 1000f / (float) difference;
            }
        }

        long value = 0;

        for (int i = 0; i < lastProgress.size(); i++) {
            value += (Long) lastProgress.get(i);
        }

        return (int) (value * factor);
    }

    public int getRealTimeSpeed() { //Speed derived from the most recent chunk only
        if (!this.isUploading()) {
            return 0;
        }

        float factor = 1.0f;
        if (lastSecond.size() > 1) {
            // Scales the last chunk by the gap since the one before: 1024 bytes 8 ms apart gives
            // 128000 bytes/sec. Gaps of 0 ms or of a second or more are not scaled.
            long Time = ((Long) lastSecond.get(lastSecond.size() - 1) - (Long) lastSecond.get(lastSecond.size() - 2));
            if (Time > 0 && Time < 1000) {
                factor = 1000f / (float) Time;
            }
        }

        long value = 0;

        // With fewer than two samples, value stays 0 and the result is 0.
        if (lastProgress.size() > 1) {
            value = (Long) lastProgress.get(lastProgress.size() - 1);
        }
        return (int) (value * factor);
    }

    public long getTotalUploaded() {
        return progress;
    }

    public boolean isUploading() {
        // True until run returns, including any reconnect after a cancel.
        return thread.isAlive();
    }
}
