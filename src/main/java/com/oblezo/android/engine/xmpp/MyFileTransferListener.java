/*
 * Smack file-transfer listener that accepts every incoming request and receives it into a File
 * built from one fixed relative name, so every transfer targets the same path. Only XMPPException
 * is caught; it is logged and nothing else is done.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import java.io.File;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class MyFileTransferListener implements FileTransferListener {
	private static final String TAG = "XMPPFile";

	@Override
	public void fileTransferRequest(FileTransferRequest request) {
		Log.d(TAG, "got request");
		IncomingFileTransfer transfer;
		try {
			transfer = request.accept();
			Log.d(TAG, "status is:" + transfer.getStatus());
			// In Smack, recieveFile(File) starts the transfer on its own thread, so the next log
			// line can run before the data has arrived.
			transfer.recieveFile(new File("testdoc.txt"));
			Log.d(TAG, "file recieved");
		} catch (XMPPException e) {
			Log.e(TAG, "cannot recieve file");
		}
	}
}
