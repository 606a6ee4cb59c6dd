/*
 * Downloads one remote file to a local path on its own thread while a modeless dialog shows
 * progress, speed and time left. The constructor builds the dialog and starts the thread. run
 * changes to the remote directory, asks the parent for the file size, then copies the data stream
 * into the local file in 1024-byte chunks. Each chunk's time and size go into two parallel lists
 * trimmed to the last second, which getSpeed and getRealTimeSpeed read to estimate rates. Cancel
 * or abort sets a flag the copy loop checks before each read, and after a stopped copy the
 * parent's FTP connection is closed and reopened.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import sun.net.TelnetInputStream;

public class KcftpDownload extends JDialog implements Runnable {
    // Variables
    private Thread thread;
    private String externalFileName;
    private String localFileName;
    private CRunKcftp parent;

    /**
     * lastSecond holds the millisecond time of each chunk and lastProgress its byte count at the
     * same index. Both are added to and trimmed together, so they always have equal length.
     */
    private ArrayList lastSecond = new ArrayList();
    private ArrayList lastProgress = new ArrayList();
    /**
     * Set from the dialog's Cancel button on the Swing event thread and read by the copy thread,
     * hence volatile.
     */
    private volatile boolean stop = false;
    private long totalSize;
    private long progress;

    // Constructor
    public KcftpDownload(CRunKcftp parent, String externalFileName, String localFileName) {
        // The owner is the parent's window and the dialog is not modal, so the caller carries on
        // while the download runs.
        super(parent.rh.rhWindow, false);

        initComponents();

        this.externalFileName = externalFileName;
        this.localFileName = localFileName;
        this.parent = parent;

        fileNameLabel.setText("Downloading " + externalFileName);
        // The thread starts before the constructor returns, so isDownloading is true from then
        // until run ends.
        thread = new Thread(this);
        thread.start();
    }

    private void initComponents() {
        fileNameLabel = new JLabel();
        jProgressBar1 = new JProgressBar();
        timeRemainingLabel = new JLabel();
        percentageProgressLabel = new JLabel();
        speedLabel = new JLabel();
        jButton1 = new JButton();

        //======== this ========
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Data transfer");
        setResizable(false);

        //---- fileNameLabel ----
        fileNameLabel.setText("jLabel1");

        //---- speedLabel ----
        speedLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        //---- jButton1 ----
        jButton1.setText("Cancel");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton1ActionPerformed(e);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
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
    }

    private void jButton1ActionPerformed(ActionEvent e) {
        abort();
    }

    /**
     * Rounds Rval to Rpl decimal places by scaling, rounding and scaling back, e.g. 3.14159 with 2
     * gives 314.159, then 314, then 3.14.
     */
    private Float Round(float Rval, int Rpl) {
        float p = (float)Math.pow(10,Rpl);
        Rval = Rval * p;
        float tmp = Math.round(Rval);
        return new Float(tmp/p);
    }

    public void abort() {
        stop = true;
    }

    public void run() {
        FileOutputStream fo = null;
        FilterOutputStream fos = null;
        DataOutputStream dos = null;

        // Confirm the connection is still open
        if (parent.ftp.serverIsOpen()) {
            String tempDir = "";
            // Split off the directory part of the remote path
            if (externalFileName.contains("/")) {
                // "a/b/file.txt" gives directory "a/b/" and name "file.txt". "/file.txt" gives
                // the root "/".
                tempDir = externalFileName.substring(0, externalFileName.lastIndexOf("/") + 1);
                externalFileName = externalFileName.substring((externalFileName.lastIndexOf("/")) + 1);
            }

            try
            {
                // change to saved dir
                if( parent.currentDir != null )
                {
                    // Going to the root first makes currentDir resolve from the root rather than
                    // from wherever the connection was left.
                    parent.ftp.cd( "/" );
                    parent.ftp.cd( parent.currentDir );
                }

                // change to temp dir
                if (!tempDir.equals("")) {
                    // The file's own directory is also taken from the root, so when the path has a
                    // directory part it replaces currentDir rather than being joined to it.
                    parent.ftp.cd("/");
                    parent.ftp.cd(tempDir);
                }

                // get the file size
                totalSize = parent.getFTPFileSize(externalFileName);

                // get the file
                TelnetInputStream in = parent.ftp.get(externalFileName);

                try
                {
                    File f = new File( localFileName );			// get new file handle
                    fo = new FileOutputStream( f );				// create a new file
                    fos = new BufferedOutputStream( fo );			// create a filter
                    dos = new DataOutputStream( fos );				// create the output stream

                    byte []buffer = new byte[1024];
                    int transfertedBytes;

                    // stop is tested before each read, so a cancel takes effect after the chunk in
                    // hand is written, and the local file then holds only what was copied so far.
                    while ((!stop) && ((transfertedBytes = in.read(buffer)) != -1))
                    {
                        dos.write(buffer, 0, transfertedBytes);

                        progress += transfertedBytes;
                        Long currentTime = new Long(Calendar.getInstance().getTimeInMillis());

                        lastSecond.add(currentTime);
                        lastProgress.add(new Long(transfertedBytes));

                        // keep only the samples of the last second
                        while ((lastSecond.size() > 0) && (((currentTime - (Long) lastSecond.get(0))) >= 1000))
                        {
                            lastSecond.remove(0);
                            lastProgress.remove(0);
                        }

                        if (this.isVisible())
                        {
                            fileNameLabel.setText("Downloading " + externalFileName + " (" + new Long(progress).toString() + " of " + new Long(totalSize).toString() + ")");
                            timeRemainingLabel.setText("" + this.getRemainingTime() + " Remaining");
                            percentageProgressLabel.setText("" + new Integer((int) ((((float) progress) / totalSize) * 100)).toString() + "% done");
                            speedLabel.setText(Round(((float) getSpeed() / 1024), 2).toString() + " KBytes/sec");
                            jProgressBar1.setValue((int) ((((float) progress) / totalSize) * 100));
                        }
                    }
                    // Pushes the buffered bytes to the file before the streams are closed below.
                    dos.flush();
                } catch (Exception e)
                {
                    // the local file could not be written or the connection dropped: the file is
                    // missing or cut short
                    parent.lastError = e.toString();
                }

                // close all the streams
                try {
                    if (fo != null)
                        fo.close();
                    if (fos != null)
                        fos.close();
                    if (dos != null)
                        dos.close();
                    if (in != null)
                        in.close();
                } catch (Exception e) {}

                // A cancelled copy leaves the transfer unfinished, so the connection is closed,
                // reopened and logged in again with the saved host, port, user and mode.
                if (stop) {
                    abortAndReset();
                }
            } catch (Exception e) {
                // Failures from the directory changes, the size query or get land here, and
                // lastError takes the server's reply text instead of the exception.
                parent.lastError = parent.ftp.getResponseString();
            }
        }
        // The dialog is hidden in every case, including when the server was not open and nothing
        // was tried.
        this.setVisible(false);
    }

    /**
     * Closes, reopens, logs in and selects the mode once. On a failure lastError holds the reply.
     */
    private void abortAndReset() {
        // The loop body runs once: both the success and the failure path set retry to true.
        boolean retry = false;
        while (!retry) {
            try {
                parent.ftp.closeServer();
                parent.ftp.openServer(parent.host, parent.port);
                parent.ftp.login(parent.userName, parent.password);
                if (parent.binary)
                    parent.ftp.binary();
                else
                    parent.ftp.ascii();
                retry = true;
            } catch (Exception e) {
                // No second attempt: lastError keeps the reply that refused it.
                parent.lastError = parent.ftp.getResponseString();
                retry = true;
            }
        }
    }

    /**
     * Seconds left are the bytes still to come divided by getSpeed's bytes per second. They are
     * then split into minutes by repeated subtraction: 150 seconds gives "2 min 30 sec", and 45
     * gives "45 sec".
     */
    private String getRemainingTime() {
        long remainingTime = (long) (((double) (totalSize - progress)) / this.getSpeed()); // Set as second for a start
        long min = 0;
        String returnedString = "";

        while (remainingTime > 59) {
            remainingTime -= 60;
            min++;
        }

        if (min > 0) {
            returnedString += new Integer((int) min).toString() + " min ";
        }

        returnedString += new Integer((int) remainingTime).toString() + " sec";

        return returnedString;
    }

    /**
     * Sums the bytes in the last-second window and scales them to a full second by how long ago
     * the oldest sample was. For example, 3000 bytes with the oldest sample 250 ms old gives a
     * multiplier of 4 and 12000 bytes per second. An age of 0, or of 1000 ms or more, leaves the
     * multiplier at 1.
     */
    public int getSpeed() {
        float multiplier = 1.0f;

        if (lastSecond.size() > 0) {
            long currentOffset = Calendar.getInstance().getTimeInMillis() - (Long) lastSecond.get(0);
            if (currentOffset > 0 && currentOffset < 1000)
                multiplier = 1000.0f / currentOffset;
        }

        long transfertSize = 0;
        for (int i = 0; i < lastProgress.size(); i++)
            transfertSize += (Long) lastProgress.get(i);

        return (int) (transfertSize * multiplier);
    }

    /**
     * Estimates speed from the newest chunk alone, scaled by the gap since the chunk before it:
     * 1024 bytes arriving 100 ms after the previous one gives 10240 bytes per second. It is 0 once
     * the thread has ended or while fewer than two samples are held.
     */
    public int getRealTimeSpeed() {
        if (!this.isDownloading())
            return 0;

        float multiplier = 1.0f;

        if (lastSecond.size() > 1) {
            long currentOffset = (Long) lastSecond.get(lastSecond.size() - 1) - (Long) lastSecond.get(lastSecond.size() - 2);
            if (currentOffset > 0 && currentOffset < 1000)
                multiplier = 1000.0f / currentOffset;
        }

        long transfertSize = 0;
        if (lastProgress.size() > 1)
            transfertSize = (Long) lastProgress.get(lastProgress.size() - 1);

        return (int) (transfertSize * multiplier);
    }

    public long getTotalDownloaded() {
        return progress;
    }

    /**
     * Alive from the constructor until run returns, including the connection reset after a cancel.
     */
    public boolean isDownloading() {
        return thread.isAlive();
    }

    // Dialog components
    private JLabel fileNameLabel;
    private JButton jButton1;
    private JProgressBar jProgressBar1;
    private JLabel percentageProgressLabel;
    private JLabel speedLabel;
    private JLabel timeRemainingLabel;
}
