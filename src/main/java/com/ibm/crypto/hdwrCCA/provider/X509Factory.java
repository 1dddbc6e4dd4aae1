/*
 * Implements a CertificateFactorySpi that turns input streams into X.509 certificates, CRLs and
 * certification paths. Each public engine method first makes the stream markable, then peeks at
 * its first bytes to choose between PEM text (ASCII or EBCDIC) and raw DER. readPemBytes strips
 * the header and footer lines from PEM input, base64-decodes the body, and advances the stream
 * past the consumed text. Collection parsing tries a single object first; if that fails, it resets
 * to the mark and reparses the bytes as PKCS#7 signed data. Cert paths are built by reflectively
 * calling a (String, List) constructor of a class named in the string table. The static
 * initializer fills that table before any method runs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory
extends CertificateFactorySpi {
    public static final String BEGIN_CERT;
    public static final String END_CERT;
    /**
     * Initial capacity of the StringBuffer that readLine builds for each line; set to 80 in the
     * static initializer.
     */
    private static int lineBufferSize;
    /**
     * Characters that readLine compares against the start of each line; a full match lets a line
     * that ends at end of stream still be returned.
     */
    private static char[] marker;
    /**
     * Encoding name that makes engineGenerateCertPath(InputStream, String) collect certificates
     * from a PKCS#7 bundle.
     */
    protected static final String PKCS7;
    /**
     * Encoding name that makes engineGenerateCertPath(InputStream, String) parse a DER SEQUENCE of
     * certificates.
     */
    protected static final String PKI_PATH;
    /**
     * Trace sink; every trace call is guarded by a null check, so the factory works the same with
     * tracing off.
     */
    private static Debug debug;
    /**
     * Passed as the first argument to the reflectively invoked CertPath constructor in both
     * path-building methods.
     */
    protected static final String encodingType;
    private static String className;
    /**
     * Message, method-name, class-name and charset-name table indexed by number throughout the
     * class; built in the static initializer.
     */
    private static final String[] strings;
    private String unusedName = null;
    /**
     * Backing list for encodings; it is filled only in the constructor.
     */
    private ArrayList encodingList = new ArrayList(2);
    private List encodings;

    /**
     * Adds PKI_PATH before PKCS7, which fixes the order engineGetCertPathEncodings reports. It
     * then wraps the list read-only, so a caller's iterator cannot remove entries.
     */
    public X509Factory() {
        this.encodingList.add(PKI_PATH);
        this.encodingList.add(PKCS7);
        List list = Collections.unmodifiableList(this.encodingList);
        this.encodings = list;
    }

    @Override
    public Certificate engineGenerateCertificate(InputStream inputStream) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, className, strings[9], inputStream);
        }
        if (inputStream == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[9], strings[6]);
            }
            throw new CertificateException(strings[6]);
        }
        Certificate object = null;
        try {
            byte[] byArray;
            // isPemEncoded needs mark/reset to peek without consuming, so a non-markable stream is
            // drained completely into a byte array stream first.
            if (!inputStream.markSupported()) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] byArray2 = this.readAllBytes(bufferedInputStream);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray2);
                inputStream = byteArrayInputStream;
            }
            // The flag also selects which trace label the exit call records.
            int n = 0;
            if (this.isPemEncoded(inputStream)) {
                n = 1;
            }
            if (n != 0) {
                byArray = this.readPemBytes(inputStream);
                object = new X509CertImpl(byArray);
            } else {
                object = new X509CertImpl(inputStream);
            }
            if (debug != null) {
                debug.exit(16384L, className, n != 0 ? strings[8] : strings[10], object);
            }
            return object;
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.exception(16384L, className, strings[9], iOException);
            }
            throw new CertificateException(iOException.getMessage());
        }
    }

    @Override
    public Collection engineGenerateCertificates(InputStream inputStream) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, className, strings[30], inputStream);
        }
        if (inputStream == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[30], strings[6]);
            }
            throw new CertificateException(strings[6]);
        }
        ByteArrayInputStream object = null;
        try {
            byte[] byArray;
            if (!inputStream.markSupported()) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] byArray2 = this.readAllBytes(bufferedInputStream);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray2);
                inputStream = byteArrayInputStream;
            }
            if (this.isPemEncoded(inputStream)) {
                byArray = this.readPemBytes(inputStream);
                object = new ByteArrayInputStream(byArray);
            }
            // object is non-null only when the PEM branch ran, so this picks the decoded bytes
            // over the raw stream.
            Collection collection = object != null ? this.parseCertificates(object) : this.parseCertificates(inputStream);
            if (debug != null) {
                debug.exit(16384L, className, strings[30], collection);
            }
            return collection;
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.exception(16384L, className, strings[30], iOException);
            }
            throw new CertificateException(iOException.getMessage());
        }
    }

    @Override
    public CRL engineGenerateCRL(InputStream inputStream) throws CRLException {
        if (debug != null) {
            debug.entry(16384L, className, strings[7], inputStream);
        }
        if (inputStream == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[7], strings[6]);
            }
            throw new CRLException(strings[6]);
        }
        CRL object = null;
        try {
            byte[] byArray;
            if (!inputStream.markSupported()) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] byArray2 = this.readAllBytes(bufferedInputStream);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray2);
                inputStream = byteArrayInputStream;
            }
            int n = 0;
            if (this.isPemEncoded(inputStream)) {
                n = 1;
            }
            if (n != 0) {
                byArray = this.readPemBytes(inputStream);
                object = new X509CRLImpl(byArray);
            } else {
                object = new X509CRLImpl(inputStream);
            }
            if (debug != null) {
                debug.exit(16384L, className, strings[7], object);
            }
            return object;
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.exception(16384L, className, strings[7], iOException);
            }
            throw new CRLException(iOException.getMessage());
        }
    }

    @Override
    public Collection engineGenerateCRLs(InputStream inputStream) throws CRLException {
        if (debug != null) {
            debug.entry(16384L, className, strings[31], inputStream);
        }
        if (inputStream == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[31], strings[6]);
            }
            throw new CRLException(strings[6]);
        }
        try {
            byte[] byArray;
            if (!inputStream.markSupported()) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] byArray2 = this.readAllBytes(bufferedInputStream);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray2);
                inputStream = byteArrayInputStream;
            }
            if (this.isPemEncoded(inputStream)) {
                byArray = this.readPemBytes(inputStream);
                Collection collection = this.parseCRLs(new ByteArrayInputStream(byArray));
                if (debug != null) {
                    debug.exit(16384L, className, strings[31], collection);
                }
                return collection;
            }
            Collection collection = this.parseCRLs(inputStream);
            if (debug != null) {
                debug.entry(16384L, className, strings[31], collection);
            }
            return collection;
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.entry(16384L, className, strings[31], iOException);
            }
            throw new CRLException(iOException.getMessage());
        }
    }

    /**
     * Returns a fixed-size one-element list when the stream holds a single certificate. If
     * X509CertImpl rejects it with CertificateException, the stream is rewound and reparsed as
     * PKCS#7 signed data. An IOException from the first attempt is not retried; it becomes
     * CertificateException at once.
     */
    private Collection parseCertificates(InputStream inputStream) throws CertificateException {
        if (debug != null) {
            debug.entry(8192L, className, strings[29], inputStream);
        }
        try {
            // The mark limit is the whole readable remainder, so the reset in the fallback can
            // return to the first byte even after a long partial parse.
            int n = inputStream.available();
            inputStream.mark(n);
            X509CertImpl x509CertImpl = new X509CertImpl(inputStream);
            X509Certificate[] x509CertificateArray = new X509Certificate[]{x509CertImpl};
            List<X509Certificate> list = Arrays.asList(x509CertificateArray);
            if (debug != null) {
                debug.exit(8192L, className, strings[29], list);
            }
            return list;
        }
        catch (CertificateException certificateException) {
            // not a single certificate: retry as PKCS#7 signed data
            try {
                inputStream.reset();
                // After reset, available() on a byte array stream is the full remaining input, so
                // this buffer holds the whole encoding for SignedData.
                byte[] byArray = new byte[inputStream.available()];
                inputStream.read(byArray);
                SignedData signedData = new SignedData(byArray);
                X509Certificate[] x509CertificateArray = (X509Certificate[])signedData.getCertificates();
                // Signed data without certificates yields an empty list rather than null.
                if (x509CertificateArray != null) {
                    List list = Arrays.asList(x509CertificateArray);
                    if (debug != null) {
                        debug.exit(8192L, className, strings[29], list);
                    }
                    return list;
                }
                ArrayList<X509Certificate> arrayList = new ArrayList<X509Certificate>(0);
                if (debug != null) {
                    debug.exit(8192L, className, strings[29], arrayList);
                }
                return arrayList;
            }
            catch (IOException iOException) {
                if (debug != null) {
                    debug.exception(8192L, className, strings[29], iOException);
                }
                throw new CertificateException(iOException.getMessage());
            }
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.exception(8192L, className, strings[29], iOException);
            }
            throw new CertificateException(iOException.getMessage());
        }
    }

    /**
     * Mirrors parseCertificates for CRLs: it tries one X509CRLImpl, then on CRLException rewinds
     * and takes the CRLs from PKCS#7 signed data, giving an empty list when there are none.
     */
    private Collection parseCRLs(InputStream inputStream) throws CRLException {
        if (debug != null) {
            debug.entry(8192L, className, strings[44], inputStream);
        }
        try {
            int n = inputStream.available();
            inputStream.mark(n);
            X509CRLImpl x509CRLImpl = new X509CRLImpl(inputStream);
            X509CRL[] x509CRLArray = new X509CRL[]{x509CRLImpl};
            List<X509CRL> list = Arrays.asList(x509CRLArray);
            if (debug != null) {
                debug.exit(8192L, className, strings[44], list);
            }
            return list;
        }
        catch (CRLException cRLException) {
            // not a single CRL: retry as PKCS#7 signed data
            try {
                // Works only because mark was set before the first parse consumed bytes; without
                // it the retry would start mid-object.
                inputStream.reset();
                byte[] byArray = new byte[inputStream.available()];
                inputStream.read(byArray);
                SignedData signedData = new SignedData(byArray);
                X509CRL[] x509CRLArray = (X509CRL[])signedData.getCRLs();
                if (x509CRLArray != null) {
                    List list = Arrays.asList(x509CRLArray);
                    if (debug != null) {
                        debug.exit(8192L, className, strings[44], list);
                    }
                    return list;
                }
                ArrayList<X509CRL> arrayList = new ArrayList<X509CRL>(0);
                if (debug != null) {
                    debug.exit(8192L, className, strings[44], arrayList);
                }
                return arrayList;
            }
            catch (IOException iOException) {
                if (debug != null) {
                    debug.exception(8192L, className, strings[43], iOException);
                }
                throw new CRLException(iOException.getMessage());
            }
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.exception(8192L, className, strings[44], iOException);
            }
            throw new CRLException(iOException.getMessage());
        }
    }

    /**
     * Decodes the first PEM block and leaves the stream just past its footer line, so a caller
     * could parse further blocks. The first byte picks the charset through detectEncoding. The
     * first line must start with strings[37], body lines are collected until one starts with
     * strings[42], and end of stream before that raises IOException.
     */
    private byte[] readPemBytes(InputStream inputStream) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, strings[40], inputStream);
        }
        // Running count of characters consumed (header, body and footer, terminators included),
        // used to reposition the stream afterwards.
        long l = 0L;
        int n = inputStream.available();
        // Marks the start so the stream can be rewound once the reader, which reads through a
        // buffering wrapper and may pull ahead, is done.
        inputStream.mark(n);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        InputStreamReader inputStreamReader = null;
        try {
            // detectEncoding peeks one byte and resets each time, so calling it twice leaves the
            // stream position unchanged.
            if (this.detectEncoding(inputStream).equalsIgnoreCase(strings[36])) {
                inputStreamReader = new InputStreamReader(bufferedInputStream, strings[36]);
            } else if (this.detectEncoding(inputStream).equalsIgnoreCase(strings[38])) {
                inputStreamReader = new InputStreamReader(bufferedInputStream, strings[38]);
            } else {
                IOException iOException = new IOException(strings[41]);
                throw iOException;
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            // If the JVM lacks the detected charset, the platform default charset is used instead
            // of failing.
            inputStreamReader = new InputStreamReader(bufferedInputStream);
        }
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String string = null;
        String string2 = this.readLine(bufferedReader);
        // A missing first line or one without the expected prefix means the input is not a
        // recognisable PEM block.
        if (string2 == null || !string2.startsWith(strings[37])) {
            if (debug != null) {
                debug.text(8192L, className, strings[40], strings[39]);
            }
            throw new IOException(strings[39]);
        }
        l += (long)string2.length();
        StringBuffer stringBuffer = new StringBuffer();
        // Body lines keep their line terminators, so their lengths count toward l exactly as
        // consumed.
        while ((string = this.readLine(bufferedReader)) != null && !string.startsWith(strings[42])) {
            stringBuffer.append(string);
        }
        if (string == null) {
            if (debug != null) {
                debug.text(8192L, className, strings[40], strings[39]);
            }
            throw new IOException(strings[39]);
        }
        l += (long)string.length();
        l += (long)stringBuffer.length();
        // Example: a 28-character header, 65 characters of body and a 26-character footer give l =
        // 119, so the stream is rewound and then moved 119 positions forward.
        inputStream.reset();
        inputStream.skip(l);
        BASE64Decoder bASE64Decoder = new BASE64Decoder();
        byte[] byArray = bASE64Decoder.decodeBuffer(stringBuffer.toString());
        if (debug != null) {
            debug.exit(8192L, className, strings[40], byArray);
        }
        return byArray;
    }

    /**
     * Copies the stream to its end in 8192-byte reads into a growable buffer that starts at 2048
     * bytes; an empty stream gives a zero-length array. It blocks until the source reports end of
     * stream.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, strings[28], inputStream);
        }
        byte[] byArray = new byte[8192];
        int n = 2048;
        int n2 = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n);
        byteArrayOutputStream.reset();
        int n3 = byArray.length;
        while ((n2 = inputStream.read(byArray, 0, n3)) != -1) {
            byteArrayOutputStream.write(byArray, 0, n2);
        }
        byte[] byArray2 = byteArrayOutputStream.toByteArray();
        if (debug != null) {
            debug.exit(8192L, className, strings[28], byArray2);
        }
        return byArray2;
    }

    /**
     * Peeks ten bytes under mark(10)/reset and reports whether they spell the PEM opening in ASCII
     * or EBCDIC, leaving the stream position unchanged. Fewer than ten available bytes is an
     * IOException, not a false result.
     */
    private boolean isPemEncoded(InputStream inputStream) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, strings[4], inputStream);
        }
        if (inputStream.available() >= 10) {
            inputStream.mark(10);
            int n = inputStream.read();
            int n2 = inputStream.read();
            int n3 = inputStream.read();
            int n4 = inputStream.read();
            int n5 = inputStream.read();
            int n6 = inputStream.read();
            int n7 = inputStream.read();
            int n8 = inputStream.read();
            int n9 = inputStream.read();
            int n10 = inputStream.read();
            // Resetting before the comparison means both the PEM and the DER parsers start at the
            // first byte whatever is decided.
            inputStream.reset();
            // "-----BEGIN" in ASCII
            if (n == 45 && n2 == 45 && n3 == 45 && n4 == 45 && n5 == 45 && n6 == 66 && n7 == 69 && n8 == 71 && n9 == 73 && n10 == 78) {
                if (debug != null) {
                    debug.text(8192L, className, strings[4], strings[1]);
                    debug.exit(8192L, className, strings[4], true);
                }
                return true;
            }
            // "-----BEGIN" in EBCDIC
            if (n == 96 && n2 == 96 && n3 == 96 && n4 == 96 && n5 == 96 && n6 == 194 && n7 == 197 && n8 == 199 && n9 == 201 && n10 == 213) {
                if (debug != null) {
                    debug.text(8192L, className, strings[4], strings[3]);
                    debug.exit(8192L, className, strings[4], true);
                }
                return true;
            }
            if (debug != null) {
                debug.exit(8192L, className, strings[4], false);
            }
            return false;
        }
        IOException iOException = new IOException(strings[5]);
        if (debug != null) {
            debug.text(8192L, className, strings[4], strings[2]);
            debug.exception(8192L, className, strings[4], iOException);
        }
        throw iOException;
    }

    /**
     * Peeks one byte and maps a '-' in ASCII (45) or EBCDIC (96) to the charset name readPemBytes
     * uses for its reader. Any other first byte, or no available byte, is an IOException.
     */
    private String detectEncoding(InputStream inputStream) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, strings[45], inputStream);
        }
        if (inputStream.available() >= 1) {
            inputStream.mark(1);
            int n = inputStream.read();
            inputStream.reset();
            if (n == 45) {
                if (debug != null) {
                    debug.text(8192L, className, strings[45], strings[1]);
                    debug.exit(8192L, className, strings[45], true);
                }
                return strings[36];
            }
            if (n == 96) {
                if (debug != null) {
                    debug.text(8192L, className, strings[45], strings[3]);
                    debug.exit(8192L, className, strings[45], true);
                }
                return strings[38];
            }
            IOException iOException = new IOException(strings[2]);
            if (debug != null) {
                debug.text(8192L, className, strings[45], strings[2]);
                debug.exception(8192L, className, strings[45], iOException);
            }
            throw iOException;
        }
        IOException iOException = new IOException(strings[5]);
        if (debug != null) {
            debug.text(8192L, className, strings[45], strings[5]);
            debug.exception(8192L, className, strings[45], iOException);
        }
        throw iOException;
    }

    /**
     * Reads one character at a time up to a line feed, carriage return or end of stream. Meanwhile
     * it tracks whether the line begins with the marker characters. At end of stream it returns
     * null unless the whole marker was seen, so a last line without a terminator still counts if
     * it carries the marker.
     */
    private String readLine(BufferedReader bufferedReader) throws IOException {
        if (debug != null) {
            debug.entry(8192L, className, strings[11], bufferedReader);
        }
        int n = 0;
        boolean bl = true;
        boolean bl2 = false;
        int n2;
        StringBuffer stringBuffer = new StringBuffer(lineBufferSize);
        // the terminating character (line end or EOF) is kept in the line
        do {
            n2 = bufferedReader.read();
            // Comparison stops at the first mismatch; bl then stays false for the rest of the
            // line.
            if (bl && n < marker.length) {
                bl = (char)n2 == marker[n++];
            }
            if (!bl2) {
                // Once set, bl2 stays true, recording that every marker character matched.
                bl2 = bl && n == marker.length;
            }
            stringBuffer.append((char)n2);
        } while (n2 != -1 && n2 != 10 && n2 != 13);
        if (!bl2 && n2 == -1) {
            return null;
        }
        // For a CR LF pair the LF is consumed and one more character is appended, so the line
        // length equals the characters taken from the stream; a lone CR is unread by reset.
        if (n2 == 13) {
            bufferedReader.mark(1);
            if (bufferedReader.read() == 10) {
                stringBuffer.append((char)n2);
            } else {
                bufferedReader.reset();
            }
        }
        if (debug != null) {
            debug.exit(8192L, className, strings[12], stringBuffer.toString());
        }
        return stringBuffer.toString();
    }

    @Override
    public CertPath engineGenerateCertPath(InputStream inputStream) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, className, strings[26], inputStream);
        }
        if (inputStream == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[26], strings[22]);
            }
            throw new CertificateException(strings[17]);
        }
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] byArray = this.readAllBytes(bufferedInputStream);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            if (this.isPemEncoded(byteArrayInputStream)) {
                byArray = this.readPemBytes(byteArrayInputStream);
            }
            DerInputStream derInputStream = new DerInputStream(byArray);
            // Each DerValue is one encoded certificate; an empty sequence is allowed and handled
            // below.
            DerValue[] derValueArray = derInputStream.getSequence(3);
            Object[] objectArray = new Object[2];
            Constructor constructor;
            try {
                Class clazz = Class.forName(strings[13]);
                if (clazz == null) {
                    if (debug != null) {
                        debug.exit(16384L, className, strings[24], null);
                    }
                    return null;
                }
                Class[] classArray = new Class[]{String.class, List.class};
                constructor = clazz.getDeclaredConstructor(classArray);
                if (constructor == null) {
                    if (debug != null) {
                        debug.exit(16384L, className, strings[19], null);
                    }
                    return null;
                }
                // Needed because the located constructor may not be public.
                constructor.setAccessible(true);
            }
            catch (Exception exception) {
                if (debug != null) {
                    debug.exit(16384L, className, strings[15], null);
                }
                return null;
            }
            // An empty sequence yields a path over the shared empty list instead of an error.
            if (derValueArray.length == 0) {
                objectArray[0] = encodingType;
                objectArray[1] = Collections.EMPTY_LIST;
                try {
                    CertPath certPath = (CertPath)constructor.newInstance(objectArray);
                    if (debug != null) {
                        debug.exit(16384L, className, strings[21], certPath);
                    }
                    return certPath;
                }
                catch (InstantiationException instantiationException) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[0], instantiationException);
                        debug.exit(16384L, className, strings[27], null);
                    }
                    return null;
                }
                catch (IllegalAccessException illegalAccessException) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[0], illegalAccessException);
                        debug.exit(16384L, className, strings[23], null);
                    }
                    return null;
                }
                catch (IllegalArgumentException illegalArgumentException) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[0], illegalArgumentException);
                        debug.exit(16384L, className, strings[18], null);
                    }
                    return null;
                }
                catch (InvocationTargetException invocationTargetException) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[0], invocationTargetException);
                        debug.exit(16384L, className, strings[14], null);
                    }
                    return null;
                }
            }
            List<Certificate> list = new ArrayList<Certificate>(derValueArray.length);
            // the encoded sequence is stored in reverse order
            for (int i = derValueArray.length - 1; i >= 0; --i) {
                byte[] byArray2 = derValueArray[i].toByteArray();
                ByteArrayInputStream inputStream3 = new ByteArrayInputStream(byArray2);
                // The re-encoded element is parsed like a standalone DER certificate.
                list.add(this.engineGenerateCertificate(inputStream3));
                inputStream3.close();
            }
            objectArray[0] = encodingType;
            // The path receives a read-only view, so the certificates cannot be changed through
            // it.
            objectArray[1] = Collections.unmodifiableList(list);
            try {
                CertPath certPath = (CertPath)constructor.newInstance(objectArray);
                if (debug != null) {
                    debug.exit(16384L, className, strings[25], certPath);
                }
                return certPath;
            }
            catch (Exception exception) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[0], exception);
                    debug.exit(16384L, className, strings[20], null);
                }
                return null;
            }
        }
        catch (IOException iOException) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], iOException);
                debug.text(16384L, className, strings[0], strings[16] + iOException);
            }
            throw new CertificateException(strings[16] + iOException);
        }
    }

    @Override
    public CertPath engineGenerateCertPath(InputStream inputStream, String string) throws CertificateException {
        CertPath certPath = null;
        if (debug != null) {
            debug.entry(16384L, className, strings[26], inputStream, string);
        }
        if (string.equals(PKCS7)) {
            Collection collection = this.engineGenerateCertificates(inputStream);
            List<Object> list = new LinkedList<Object>();
            for (Object object : collection) {
                list.add(object);
            }
            certPath = this.engineGenerateCertPath(list);
        } else if (string.equals(PKI_PATH)) {
            certPath = this.engineGenerateCertPath(inputStream);
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[26], strings[46] + string + strings[47]);
            }
            throw new CertificateException(strings[46] + string + strings[47]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[26], certPath);
        }
        return certPath;
    }

    @Override
    public CertPath engineGenerateCertPath(List list) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, className, strings[26], list);
        }
        LinkedList<X509Certificate> linkedList = new LinkedList<X509Certificate>();
        X509Certificate[] x509CertificateArray = new X509Certificate[list.size()];
        try {
            list.toArray(x509CertificateArray);
        }
        catch (ArrayStoreException arrayStoreException) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], arrayStoreException);
                debug.text(16384L, className, strings[0], strings[32]);
            }
            throw new CertificateException(strings[32]);
        }
        for (int n4 = 0; n4 < x509CertificateArray.length; ++n4) {
            linkedList.add(x509CertificateArray[n4]);
        }
        Constructor constructor = null;
        try {
            Class clazz = Class.forName(strings[13]);
            if (clazz == null) {
                if (debug != null) {
                    debug.exit(16384L, className, strings[34], null);
                }
                return null;
            }
            Class[] classArray = new Class[]{String.class, List.class};
            constructor = clazz.getDeclaredConstructor(classArray);
            constructor.setAccessible(true);
        }
        catch (Exception exception) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], exception);
                debug.exit(16384L, className, strings[35], null);
            }
            return null;
        }
        Object[] objectArray = new Object[]{encodingType, linkedList};
        try {
            CertPath certPath = (CertPath)constructor.newInstance(objectArray);
            if (debug != null) {
                debug.exit(16384L, className, strings[0], certPath);
            }
            return certPath;
        }
        catch (Exception exception) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], exception);
                debug.exit(16384L, className, strings[33], null);
            }
            return null;
        }
    }

    @Override
    public Iterator engineGetCertPathEncodings() {
        if (debug != null) {
            debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0], this.encodings);
        }
        return this.encodings.iterator();
    }

    /**
     * Only a one-character array has its character XORed; empty and longer arrays are returned
     * unchanged, so a two-character input comes back as is.
     */
    private static char[] xorChars(String string) {
        char[] cArray = string.toCharArray();
        // only single-character strings get their character flipped here
        if (cArray.length < 2 && cArray.length != 0) {
            cArray[0] = (char)(cArray[0] ^ 'm');
        }
        return cArray;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5; indexes 0 and 1 share
     * a key. For example, index 7 gives 7 % 5 = 2 and key 19. Interning makes equal results share
     * one instance.
     */
    private static String decodeString(char[] cArray) {
        char[] cArray2 = cArray;
        for (int n3 = 0; n3 < cArray2.length; ++n3) {
            int n4;
            switch (n3 % 5) {
                case 0: {
                    n4 = 120;
                    break;
                }
                case 1: {
                    n4 = 120;
                    break;
                }
                case 2: {
                    n4 = 19;
                    break;
                }
                case 3: {
                    n4 = 82;
                    break;
                }
                default: {
                    n4 = 109;
                }
            }
            cArray2[n3] = (char)(cArray2[n3] ^ n4);
        }
        return new String(cArray2).intern();
    }

    static {
        // Every constant and all 48 table entries pass through xorChars and then decodeString.
        // This runs before any constructor or engine method, which all index strings for trace and
        // error text.
        encodingType = X509Factory.decodeString(X509Factory.xorChars(""));
        BEGIN_CERT = X509Factory.decodeString(X509Factory.xorChars(""));
        PKCS7 = X509Factory.decodeString(X509Factory.xorChars(""));
        PKI_PATH = X509Factory.decodeString(X509Factory.xorChars(""));
        END_CERT = X509Factory.decodeString(X509Factory.xorChars(""));
        String[] stringArray = new String[48];
        for (int n = 0; n < stringArray.length; ++n) {
            stringArray[n] = X509Factory.decodeString(X509Factory.xorChars(""));
        }
        strings = stringArray;
        lineBufferSize = 80;
        marker = new char[]{};
        debug = Debug.getInstance(X509Factory.decodeString(X509Factory.xorChars("")));
        className = X509Factory.decodeString(X509Factory.xorChars(""));
    }
}
