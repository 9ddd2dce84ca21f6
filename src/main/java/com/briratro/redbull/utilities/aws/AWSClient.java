/*
 * An S3 client whose requests are signed through the supplied ISigningService instead of a locally
 * held secret, using one AWSS3Signer built per request.
 */
package com.briratro.redbull.utilities.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.Signer;
import com.amazonaws.services.s3.AmazonS3Client;

public class AWSClient extends AmazonS3Client {

    private ISigningService signer = null;

    public AWSClient(AWSCredentials awsCredentials, ISigningService signingService) {
        super(awsCredentials, new ClientConfiguration());
        signer = signingService;
    }

    @Override
    protected Signer createSigner(Request<?> request, String bucketName, String key) {
        // The path is "/bucket/encodedKey", e.g. bucket "logs" and key "a b.txt" give
        // "/logs/a%20b.txt"; null bucket and key give "/".
        String resourcePath = "/" + (bucketName != null ? bucketName + "/" : "")
                + (key != null ? AWSUtility.urlEncode(key) : "");
        return new AWSS3Signer(request.getHttpMethod().toString(), resourcePath, signer);
    }
}
