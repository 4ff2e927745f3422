package com.ralbelor.clickderm.model;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.crittercism.app.Crittercism;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Streams an HTTP response body into a temp file beside the target, then renames it onto the
 * target once the declared length, or with none declared the whole body, has arrived. Call start()
 * once, then step().
 */
public class Download {
	private long totalWritten;
	private long len;
    private byte[] buf = new byte[65536];
    private boolean finished;
    private File fileTemp;
    
    InputStream is;
    OutputStream os;
    
    private String mime;

    private HttpUriRequest request;
    private File file;

    public File getFile() {
        return file;
    }

    /**
     * A string that does not parse as a java.net.URI is logged and becomes an IOException.
     */
    private static URI makeURI(Uri uri) throws IOException {
    	URI link;
    	try {
            link = new URI(uri.toString());
        } catch (URISyntaxException e) {
        	Crittercism.logHandledException(e);
            throw new IOException(e.getLocalizedMessage());
        }
    	return link;
    }
    
    public Download(Uri uri) throws IOException
    {
    	this(new HttpGet(makeURI(uri)), null);
    }

    public Download(HttpUriRequest request) throws IOException {
    	this(request, null);
    }

    /**
     * A null file means the cache directory with a name derived from the URI. A directory means
     * that directory with the same derived name.
     */
    public Download(HttpUriRequest request, File file) throws IOException {
        if (file == null) {
            file = Download.deterministicFilenameFromUri(Uri.parse(request.getURI().toString()));
        }
        if (file.isDirectory())
        	file = Download.deterministicFilenameFromUri(Uri.parse(request.getURI().toString()), file);
        // The temp file is made in the target's own directory so the final renameTo stays within
        // one directory.
        this.fileTemp = File.createTempFile(file.getName(), null, file.getParentFile());

        this.request = request;
        this.file = file;
    }

    /**
     * Sends the request and opens both streams. Any status other than 200 becomes an IOException
     * whose message is the reason phrase.
     */
    public void start(HttpClient client) throws IOException
    {
        try {
			HttpResponse resp = client.execute(request);
			if (resp.getStatusLine().getStatusCode() != 200)
				throw new IOException(resp.getStatusLine().getReasonPhrase());

			mime = resp.getEntity().getContentType() != null ? resp.getEntity().getContentType().getValue() : null;
			len = resp.getEntity().getContentLength();

			is = resp.getEntity().getContent();
			os = new FileOutputStream(fileTemp);
        } catch (ClientProtocolException e) {
        	Crittercism.logHandledException(e);
			fileTemp.delete();
			// Wrapped so callers only need to handle IOException.
			throw new IOException(e.getLocalizedMessage());
		} catch(IOException e) {
			Crittercism.logHandledException(e);
			fileTemp.delete();
			throw(e);
		}
    }

    /**
     * Drains the whole input stream in one call and closes both streams. Returns the percentage
     * written, e.g. 32768 of 65536 bytes gives 50, or 100 when no length was declared.
     */
    public int step() throws IOException {
    	int rLen;

    	try {
    		while ((rLen = is.read(buf)) != -1)
    		{
    			os.write(buf, 0, rLen);
    			totalWritten += rLen;
    		}
    		// The temp file is renamed and marked finished when the byte count matches the
    		// declared Content-Length exactly, or when none was declared; any other count is an error.
    		if (totalWritten == len || len < 0) {
    			os.close();
    			fileTemp.renameTo(file);
    			finished = true;
    		} else {
    			throw new IOException("Received " + totalWritten + " of " + len + " bytes");
    		}
            return len > 0 ? (int) (100 * totalWritten / len) : 100;
    	} catch (IOException exc) {
    		Crittercism.logHandledException(exc);
    		fileTemp.delete();
    		throw exc;
    	} finally {
    		is.close();
    		os.close();
    	}
    }

    public boolean isFinished() {
        return finished;
    }

    public String getMimeType() {
        return mime;
    }

    public static File deterministicFilenameFromUri(Uri uri) {
        return deterministicFilenameFromUri(uri, Environment.getDownloadCacheDirectory());
    }

    /**
     * The same URI always maps to the same name, a name-based UUID of the URI string, and only the
     * text after the last dot of the last path segment is kept. For example "…/archive.tar.gz"
     * becomes "<uuid>.gz", and "…/notes" gets no suffix.
     */
    public static File deterministicFilenameFromUri(Uri uri, File dirname) {
        String lastPath = uri.getLastPathSegment();
        String base = UUID.nameUUIDFromBytes(uri.toString().getBytes()).toString();

        File file;

        if (TextUtils.isEmpty(lastPath)) {
            file = new File(dirname, base);
        } else {
            int suffixIdx = lastPath.lastIndexOf('.');
            if (suffixIdx >= 0) {
                String suffix = lastPath.substring(suffixIdx + 1, lastPath.length());
                file = new File(dirname, base + "." + suffix);
            } else {
                file = new File(dirname, base);
            }
        }

        return file;
    }
}
