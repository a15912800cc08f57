package com.jalvibex.library.kill;

/**
 * Reported at launch when the previous process of the app ended without a crash report.
 */
public final class JalvibexProcessExitException extends Exception {

    public JalvibexProcessExitException() {
        super("The previous app process exited");
    }
}
