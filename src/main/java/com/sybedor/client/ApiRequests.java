/*
 * Sends signed HTTP requests for an ApiRequest, either reading the reply body as text or streaming
 * a 200 reply into a file with progress reports. Both public methods send once and, if the reply
 * is 401 with JSON msg "request expired", update the request's time offset and send exactly once
 * more. The final reply stays in request.result for the caller.
 */
package com.sybedor.client;

import com.sybedor.client.error.SybedorException;
import com.sybedor.net.http.HttpEngine;
import com.sybedor.kss.transfer.util.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class ApiRequests {
	public static final String HOST = "openapi.example";

	public static void performRequest(ApiRequest request)
			throws SybedorException {

		signAndRun(request);

		// A 401 body that is not JSON, or whose msg is not a string, throws SybedorException with
		// the status; a missing msg just skips the retry.
		if (request.result.code == 401) {
			String result;
			try {
				Map map = (Map) JsonParser
						.parse(new StringReader(request.result.body));
				result = (String) map.get("msg");
			} catch (Exception ex) {
				throw new SybedorException(request.result.code,
						"parse json error", ex);
			}

			// Only this exact message retries, and the second reply replaces the first without
			// being checked again.
			if ("request expired".equals(result)) {
				request.updateTimeOffset();
				signAndRun(request);
			}
		}
	}

	public static void downloadFile(ApiRequest request, String filePath,
			ProgressListener listener) throws SybedorException {

		signAndDownload(request, filePath, listener);

		if (request.result.code == 401) {
			String result;
			try {
				Map map = (Map) JsonParser
						.parse(new StringReader(request.result.body));
				result = (String) map.get("msg");
			} catch (Exception ex) {
				throw new SybedorException(request.result.code,
						"parse json error", ex);
			}

			if ("request expired".equals(result)) {
				request.updateTimeOffset();
				signAndDownload(request, filePath, listener);
			}
		}
	}

	/**
	 * Copies in chunks of up to 4096 bytes, passing the running total and count after each; e.g.
	 * full reads of a 10000-byte body report 4096, 8192, then 10000. A cancel returns quietly,
	 * leaving a partial file.
	 */
	private static void copyStream(OutputStream out, InputStream in,
			long count, ProgressListener listener) throws SybedorException {

		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		int transfer = 0;

		try {
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				transfer += bytesRead;
				if (listener != null) {
					listener.onProgress(transfer, count);

					if (listener.isCancelled()) {
						return;
					}
				}

			}
		} catch (IOException e) {
			throw new SybedorException(31,
					"read write IO error", e);
		}
	}

	private static void signAndRun(ApiRequest request)
			throws SybedorException {

		// Signing on every call lets the retry carry the updated time offset.
		request.sign();

		HttpClient httpClient = HttpEngine.getClient();

		request.execute(httpClient);

		request.readBody();

		request.releaseResources();
	}

	private static void signAndDownload(ApiRequest request, String filePath,
			ProgressListener listener) throws SybedorException {

		HttpEngine httpClient = HttpEngine.getDownloadClient();

		request.sign();
		request.execute(httpClient);

		// Non-200 bodies are read as text so downloadFile can parse a 401 message.
		if (request.result.code == 200) {
			writeToFile(request, filePath, listener);
		} else {
			request.readBody();
		}

		request.releaseResources();
	}

	private static void writeToFile(ApiRequest request, String filePath,
			ProgressListener listener) throws SybedorException {

		OutputStream outputStream = null;
		InputStream inputStream = null;
		File file = null;

		int fileLength = (int) request.result.contentLength;
		if (listener != null) {
			listener.onStart();
		}

		try {
			inputStream = request.result.stream;

			file = new File(filePath);

			// An existing regular file is truncated and rewritten, not appended to.
			if (!file.exists() || !file.isFile()) {
				file.createNewFile();
				outputStream = new FileOutputStream(file);
			} else {
				outputStream = new FileOutputStream(file);
			}

			copyStream(outputStream, inputStream, fileLength, listener);
		} catch (Exception ex) {
			// Any failure, including copyStream's IO error, deletes the target file before
			// rethrowing.
			if (file != null) {
				file.delete();
			}

			throw new SybedorException(31,
					"File swap outputStream ioexception", ex);
		} finally {
			if (listener != null) {
				listener.onEnd();
			}

			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

}
