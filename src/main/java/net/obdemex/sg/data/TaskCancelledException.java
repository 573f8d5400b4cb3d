/*
 * Unchecked exception for a cancelled task, so methods can throw it without declaring it.
 */
package net.obdemex.sg.data;

public class TaskCancelledException extends RuntimeException {
    /**
     * Leaves the message and cause null.
     */
    public TaskCancelledException() {
    }

    public TaskCancelledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TaskCancelledException(String detailMessage) {
        super(detailMessage);
    }

    public TaskCancelledException(Throwable throwable) {
        super(throwable);
    }
}
