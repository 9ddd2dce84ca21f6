/*
 * Uploads and downloads S3 objects through a lazily built AWSClient whose requests are signed by
 * the app's signing service. Results come back as a boolean, and failures are logged instead of
 * thrown. It also supplies the path encoding that AWSClient uses for object keys.
 */
package com.briratro.redbull.utilities.aws;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.internal.Constants;
import com.amazonaws.services.s3.model.S3Object;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.rest.service.RestService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Provides a helper class to interface with AWS-S3
 */
public class AWSUtility {

    private FMLogger logger = null;
    /**
     * Cached client, built on first use by getClient and reused by every later call on this
     * instance.
     */
    AmazonS3 s3Client = null;
    AWSCredentials credentials = null;
    private ISigningService signingService;


    /**
     * The Context is not kept. The signing service is fetched once here, so getClient always uses
     * the service that was present at construction.
     */
    public AWSUtility(Context ctx) {
        logger = FMLogger.getInstance();
        signingService = RestService.getInstance().getSigningService();
    }

    /**
     * Upload a file to S3
     * @param bucketName The bucket name to put the file
     * @param keyName The key to use
     * @param file The file to upload
     * @return Success or failure
     */
    public boolean putFile(String bucketName, String keyName, File file) {

        boolean succeeded = false;
        AmazonS3 client = getClient();
        if ( client != null ) {
            try {
                // Any SDK or I/O failure is caught and logged, so callers see only false.
                client.putObject(bucketName, keyName, file);
                succeeded = true;
            } catch ( Exception ex ) {
                logger.error("Unable put file:  "+ex.getMessage());
            }
        }
        return succeeded;
    }

    /**
     * Gets a file from S3
     * @param bucketName The containing bucket
     * @param keyName The key to use
     * @param destination The destination path to write the file
     * @return Success or failure
     */
    public boolean getFile(String bucketName, String keyName, String destination) {

        boolean succeeded = false;
        AmazonS3 client = getClient();
        BufferedInputStream fis = null;
        FileOutputStream fos = null;
        if ( client != null ) {
            try {
                S3Object obj = client.getObject(bucketName, keyName);
                fis = new BufferedInputStream(obj.getObjectContent());

                // Parent directories are created only when the destination does not yet exist. An
                // existing file is truncated and overwritten by the FileOutputStream.
                File file = new File(destination);
                File dbDirectory = new File(file.getParentFile().getAbsolutePath());
                if (!file.exists()) {
                    dbDirectory.mkdirs();
                }
                file.createNewFile();
                fos= new FileOutputStream(file);
                byte[] buffer= new byte[1024];
                int x = 0;

                // read returns -1 at the end of the stream, and only the x bytes actually read are
                // written from each 1 KB chunk.
                while ((x = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, x);
                }
                succeeded = true;
            } catch ( Exception ex ) {
                logger.error("Exception", ex);
            } finally {

                try {
                    // sync forces the written bytes to the device before close, so the file is on
                    // disk when true is returned.
                    fos.getFD().sync();
                    fos.close();
                    fis.close();
                } catch (Exception e) {
                    logger.error("Exception closing streams", e);
                }
            }
        }

        return succeeded;
    }

    private AmazonS3 getClient() {

        // The client is built once, and later calls return the cached one. The public signing key
        // becomes the access key id, which is the only part of these credentials the signer reads.
        if ( s3Client == null ) {
            credentials = new BasicAWSCredentials(signingService.getPublicSigningKey(), "");
            if (credentials != null) {
                s3Client = new AWSClient(credentials, signingService);
            }
        }
        return s3Client;
    }

    /**
     * URL encodes a string
     * @param value String to encode
     * @return An encoded string
     */
    public static String urlEncode(String value) {
        try {
            if (value == null) return null;
            // URLEncoder produces form encoding, which turns spaces into "+". Replacing those with
            // "%20" gives path encoding, e.g. "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value, Constants.DEFAULT_ENCODING).replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AmazonClientException("Unable to encode path: " + value, e);
        }
    }
}
