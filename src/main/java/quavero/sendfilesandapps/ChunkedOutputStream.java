/*
 * Wraps another stream and sends each write as one HTTP/1.1 chunk: the byte count in hex, CRLF,
 * the bytes, then CRLF. After the last data write and before close, call writeLastChunk to send
 * the zero-size chunk that ends the body.
 */
package quavero.sendfilesandapps;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends OutputStream {
	OutputStream out = null;
	Context context;
	final byte[] crlf = "\r\n".getBytes();

	public  ChunkedOutputStream(OutputStream out,  Context context){
		this.out = out;
		this.context = context;
	}
    public void writeLastChunk() throws IOException{
    	out.write("0\r\n".getBytes());
    	out.write(crlf);
    	out.flush();
    }
    @Override
	public void close() throws IOException{
		out.flush();
		out.close();
	}
    @Override
	public void flush() throws IOException{
    	super.flush();
    	out.flush();
    }
	@Override
	public void write(int oneByte) throws IOException{
		byte[] byteArr = new byte[1];
		byteArr[0] = (byte)oneByte;
		write(byteArr, 0, 1);
	}
	@Override
	public void write(byte[] buffer) throws IOException{

		write(buffer, 0, buffer.length);
	}
	@Override
	public void write(byte[] bytes, int offset, int count) throws IOException {
		
		// A count of 300 gives the header "12c". A count of 0 writes exactly the same bytes as
		// writeLastChunk.
		out.write((Integer.toHexString(count)+"\r\n").getBytes());
		out.write(bytes, offset, count);
		out.write(crlf);
	}
    



}
