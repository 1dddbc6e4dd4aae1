// Stand-in for an entry of a RACF key ring as the host's RACF key-ring
// interface hands it out (that interface does not exist on this machine):
// the certificate, its usage and owner, and the private key, if any, as RACF
// keeps it. Filled by the RACF stand-in.
package com.ibm.crypto.hdwrCCA.provider;

public class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final String certOwner;
    private final int keyType;
    private final byte[] key;

    RACFObject(byte[] cert, int usage, String certOwner, int keyType, byte[] key) {
        this.cert = cert;
        this.usage = usage;
        this.certOwner = certOwner;
        this.keyType = keyType;
        this.key = key;
    }

    /** The certificate's DER encoding. */
    public byte[] getCert() {
        return cert;
    }

    /** 2 for a certificate, 8 for a certificate with a private key. */
    public int getUsage() {
        return usage;
    }

    public String getCertOwner() {
        return certOwner;
    }

    /** The length of the private key data, 0 if there is none. */
    public int getKeyLength() {
        return key == null ? 0 : key.length;
    }

    /** 1 for a PKCS#8 private key, 2 for a key label; 0 if there is no key. */
    public int getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }
}
