/*
 * Collects startup messages and turns failures into reports that go to standard error, a text file
 * and, when a display exists, a window. `info` and `warn` print a message and record it. Each
 * error builds a header with date, OS, Java version, memory, local host and loader version, then
 * the cause chain if one is given, then diagnostics. The diagnostics read the loader's
 * configuration, compilations and update error at the moment of the error, along with every
 * message recorded so far. So the report only holds the loader state and messages that exist when
 * `error` is called.
 */
package com.lanladex.loader3;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Reports startup messages and errors to the console, an error file and an error window.
 */
public class Reporter {

    /**
     * Prepended only to the window body of the variant that takes an exception; the console and
     * file copies start with the message itself.
     */
    private static final String ERROR_WINDOW_HEADER = "Lanladex closed because of an unexpected error.\n"
            + "If you need assistance,\n"
            + "send this text to support@helpdesk.example .\n\n";

    /**
     * Necessary for access to the content of the loader.
     */
    private final Loader3 loader;

    /**
     * Messages collected during startup.
     */
    private final ArrayList<String> msgs = new ArrayList<String>();

    public Reporter(Loader3 loader) {
        this.loader = loader;
    }

    public void info(String message) {
        System.out.println(message);
        // The list is never cleared, so every later error report repeats all recorded messages.
        msgs.add(message);
    }

    public void warn(String message) {
        System.out.println(message);
        msgs.add(message);
    }

    public void warn(String message, Throwable e) {
        // The message is recorded once, and the full cause chain is recorded as a separate entry,
        // while the raw stack trace goes to standard error.
        warn(message);
        e.printStackTrace();
        msgs.add(stringifyException(e));
    }

    /**
     * Error without cause.
     */
    public void error(String error) {
        // Unlike the variant with a cause, the window shows the report without
        // `ERROR_WINDOW_HEADER`.
        final String errorReport = error + "\n" + createHeader() + getDiagnostics();
        System.err.println(errorReport);
        writeLanladexErrorFile(errorReport);
        showErrorWindow("Error starting Lanladex", errorReport);
    }

    /**
     * Error with cause.
     */
    public void error(String error, Exception e) {
        final String errorReport = error + "\n" + createHeader() + stringifyException(e) + "\n" + getDiagnostics();
        System.err.println(errorReport);
        writeLanladexErrorFile(errorReport);
        showErrorWindow("Error starting Lanladex", ERROR_WINDOW_HEADER + errorReport);
    }

    /**
     * Returns a diagnostics text which contains the stringifyed versions of all used compilations and configs.
     */
    private String getDiagnostics() {
        StringBuilder sb = new StringBuilder();
        // Each section is added only when its field is set. If the constructor fails before the
        // configuration is assigned, the report may hold nothing but the startup messages.
        if (loader.config != null) {
            loader.config.diagnostics(sb);
        }
        // diagnostics of the loaders current compilations
        if (loader.updaterCompilation != null) {
            sb.append("Updater Compilation:\n");
            loader.updaterCompilation.diagnostics(sb);
        }
        if (loader.updatableCompilation != null) {
            sb.append("Base Compilation before update:\n");
            loader.updatableCompilation.diagnostics(sb);
        }
        if (loader.updatedCompilation != null) {
            sb.append("Compilation to start:\n");
            loader.updatedCompilation.diagnostics(sb);
        }
        if (loader.updaterError != null) {
            sb.append("\nError while trying to update:\n");
            sb.append(this.stringifyException(loader.updaterError));
        }
        if (!msgs.isEmpty()) {
            sb.append("\nStartup messages:\n");
            for (String msg : msgs) {
                sb.append(msg);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    private String createHeader() {
        String date = "Date:\t" + Calendar.getInstance().getTime();
        String os = "OS:\t" + System.getProperty("os.name") + "\t" + System.getProperty("java.version") + "\t" + System.getProperty("java.vendor");
        Runtime runtime = Runtime.getRuntime();
        String memory = "Memory:\t" + runtime.maxMemory() + " max\t" + runtime.freeMemory() + " free\t" + runtime.totalMemory() + " total";
        String localHost = "Local Host:\t";
        try {
            // If the local host cannot be resolved, the exception message is written in place of
            // the address, so building the header never fails on this step.
            localHost += InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            localHost += e.getMessage();
        }
        // The header lines end in `\r\n`, while the rest of the report uses `\n`.
        return date + "\r\n" + os + "\r\n" + memory + "\r\n" + localHost + "\r\n" + "Loader version: 3 (" + Loader3.LOADER_VERSION + ")\r\n\r\n";
    }

    /**
     * Tries to write the given report to a LanladexError.txt which resides on the users desktop.
     * If no desktop is found, it is stored elsewhere.
     */
    private void writeLanladexErrorFile(String report) {
        // The fallback order is the Desktop folder, then the home folder, then the working
        // directory. For example, if the home folder has no Desktop, the file lands directly in
        // the home folder.
        final File desktop = new File(System.getProperty("user.home"), "Desktop");
        File errorFile;
        if (desktop.exists()) {
            errorFile = new File(desktop, "LanladexError.txt");
        } else if (desktop.getParentFile().exists()) {
            errorFile = new File(desktop.getParentFile(), "LanladexError.txt");
        } else {
            errorFile = new File("LanladexError.txt");
        }
        try {
            // Opening the stream creates or truncates the file, so each error replaces the
            // previous report. A failure to open it is a `FileNotFoundException`, which the
            // `IOException` handler below catches.
            PrintStream out = new PrintStream(errorFile);
            try {
                out.println(report);
            } finally {
                out.close();
            }
            System.out.println("Wrote error report to " + errorFile.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("Could not write error report to " + errorFile.getAbsolutePath() + ", " + e);
        }
    }

    /**
     * Traverses the cause hierarchy and creates a string representation of the exception report.
     * @param e an exception
     * @return the string representation of all its causes
     */
    private String stringifyException(Throwable e) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);
        // print stacktrace of the exception itself
        e.printStackTrace(out);
        // The `e != e.getCause()` test stops the loop on an exception that names itself as its
        // cause; otherwise the loop walks until the cause is null.
        while (e != e.getCause() && e.getCause() != null) {
            // print stacktrace of each cause
            out.println("\n--------------------------------------------\n");
            e = e.getCause();
            e.printStackTrace(out);
        }
        out.flush();
        // Bytes are decoded with the platform default charset, the same one the `PrintStream` used
        // to encode them.
        return new String(bout.toByteArray());
    }

    /**
     * Creates an error window.
     */
    private void showErrorWindow(String title, String body) {
        try {
            // In a headless environment no window is created; the console and file copies are then
            // the only output.
            if (!GraphicsEnvironment.isHeadless()) {
                final JFrame frame = new JFrame(title);
                frame.setLayout(new GridBagLayout());
                final JTextArea bodyField = new JTextArea(body);
                bodyField.setEditable(false);
                // The frame background is matched to the text area so the layout insets don't show
                // as a frame in another colour.
                frame.getContentPane().setBackground(bodyField.getBackground());
                final JButton okButton = new JButton("Ok");
                okButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        frame.dispose();
                    }
                });
                frame.setForeground(bodyField.getBackground());
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.fill = GridBagConstraints.BOTH;
                constraints.weightx = 1.0;
                constraints.weighty = 1.0;
                constraints.insets = new Insets(5, 5, 5, 5);
                frame.add(new JScrollPane(bodyField), constraints);
                constraints.fill = GridBagConstraints.NONE;
                constraints.gridy = 1;
                constraints.anchor = GridBagConstraints.EAST;
                constraints.weighty = 0;
                frame.add(okButton, constraints);
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // The window takes one third of the screen in each dimension, placed one third in.
                // On a 1920×1080 screen it sits at (640, 360) with a size of 640×360.
                frame.setBounds(screenSize.width / 3, screenSize.height / 3, screenSize.width / 3, screenSize.height / 3);
                // Closing through the window frame ends the whole JVM, while the Ok button only
                // disposes of the frame.
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        } catch (RuntimeException e) {
            // ignore
        }
    }
}
