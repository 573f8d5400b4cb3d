package net.obdemex.sg.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.AbortableHttpRequest;

/**
 * Wraps a stream so that reads fail with an IOException once the Cancelable reports cancellation.
 * Without a Cancelable, it passes everything through.
 */
public class CancelableInputStream extends FilterInputStream {

	private DataProvider.Cancelable cancelable = null;
	
	private AbortableHttpRequest request = null;
	
	public CancelableInputStream(InputStream in,DataProvider.Cancelable canc,AbortableHttpRequest req) {
		super(in);
		request = req;
		cancelable = canc;
	}
	
	/**
	 * @return the cancelable
	 */
	public DataProvider.Cancelable getCancelable() {
		return cancelable;
	}

	/**
	 * @param cancelable
	 *            the cancelable to set
	 */
	public void setCancelable(DataProvider.Cancelable cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * @return the request
	 */
	public AbortableHttpRequest getRequest() {
		return request;
	}

	/**
	 * @param request
	 *            the request to set
	 */
	public void setRequest(AbortableHttpRequest request) {
		this.request = request;
	}

	/**
	 * The wrapper checks if request was cancelled it throws IOException,
	 * otherwise pass through
	 * 
	 * @exception IOException
	 *                if the request was cancelled
	 */
	private void checkCancelled() throws IOException {
		// A null Cancelable means the stream can never be cancelled.
		if (cancelable != null) {
			if (cancelable.isCancelled())
				throw new IOException("InputSTream is cancelled");
		}
	}
	/**
	 * The wrapper checks if request was cancelled, if so then the http request 
	 * is aborted; the stream is closed in any case
	 * 
	 */
    @Override
    public void close() throws IOException {
    	
    	// The request is aborted only when cancelled and present. The wrapped stream is closed in
    	// every case.
    	if(cancelable!=null){
			if (cancelable.isCancelled() && request != null)
				request.abort();
		}
    	super.close();
    }

	
	/**
	 * The wrapper checks if request was cancelled, if so throws IOException,
	 * otherwise reads the stream 
	 * 
	 */
	@Override
	public int read() throws IOException {
		// Cancellation is checked only before a read starts. A read already blocked in the wrapped
		// stream runs until it returns.
		checkCancelled();
		return super.read();
	}

	/**
	 * The wrapper checks if request was cancelled, if so throws IOException,
	 * otherwise reads the stream 
	 * 
	 */

	@Override
	public int read(byte[] buffer) throws IOException {
		checkCancelled();
		return super.read(buffer);
	}

	/**
	 * The wrapper checks if request was cancelled, if so throws IOException,
	 * otherwise reads the stream  
	 * 
	 */

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		checkCancelled();
		return super.read(buffer, offset, count);
	}

}
