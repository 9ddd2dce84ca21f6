/*
 * Supplies the access key id and the signature for each S3 canonical string.
 */
package com.briratro.redbull.utilities.aws;

/**
 * Abstract interface for the AWS signing service. Should be an
 * intermediate server in order to protect the secret key
 */
public interface ISigningService {

    public String getPublicSigningKey();
    public String sign(String value);
}
