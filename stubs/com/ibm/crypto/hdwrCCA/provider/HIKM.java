// Stand-in for the coprocessor's native interface and the device behind it
// (neither exists on this machine). Not a coprocessor: every verb answers
// return code 0, reason code 0 and leaves the caller's output buffers and
// lengths as they came; only the key-record verbs keep records in memory,
// by label, shared by all instances. No crypto assist is reported.
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HIKM {

    /** Key records by label (label bytes as ISO-8859-1 text, without the padding of a 64-byte label field). */
    private static final Map<String, byte[]> records = new HashMap<String, byte[]>();

    public HIKM() {
    }

    private static void answer(hikmNativeInteger rc, hikmNativeInteger rsn, int r, int s) {
        rc.setValue(r);
        rsn.setValue(s);
    }

    private static String key(byte[] label) {
        return new String(label, StandardCharsets.ISO_8859_1).replaceAll("[ \\u0000]+$", "");
    }

    /** Adds a record under label: 8/16036 if the label is there already. */
    private static void create(hikmNativeInteger rc, hikmNativeInteger rsn, byte[] label, byte[] token) {
        synchronized (records) {
            if (records.containsKey(key(label))) {
                answer(rc, rsn, 8, 16036);
            } else {
                records.put(key(label), token);
                answer(rc, rsn, 0, 0);
            }
        }
    }

    /** Removes the record under label: 8/10012 if there is none. */
    private static void delete(hikmNativeInteger rc, hikmNativeInteger rsn, byte[] label) {
        synchronized (records) {
            if (records.remove(key(label)) == null) {
                answer(rc, rsn, 8, 10012);
            } else {
                answer(rc, rsn, 0, 0);
            }
        }
    }

    /** Key record create (symmetric): an empty record under label. */
    public void CSNBKRCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            byte[] label) {
        create(rc, rsn, label, new byte[0]);
    }

    /** Key record write (symmetric): stores the token under an existing label, 8/10012 if none. */
    public void CSNBKRWJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            byte[] keyToken, byte[] label) {
        synchronized (records) {
            if (records.containsKey(key(label))) {
                records.put(key(label), keyToken.clone());
                answer(rc, rsn, 0, 0);
            } else {
                answer(rc, rsn, 8, 10012);
            }
        }
    }

    /** Key record delete (symmetric). */
    public void CSNBKRDJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label) {
        delete(rc, rsn, label);
    }

    /** Key record create (public key): a record holding the token under label. */
    public void CSNDKRCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label, hikmNativeInteger tokenLen, byte[] token) {
        create(rc, rsn, label, token.clone());
    }

    /** Key record delete (public key). */
    public void CSNDKRDJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label) {
        delete(rc, rsn, label);
    }

    public void CSNBKGNJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            byte[] keyForm, byte[] keyLength, byte[] keyType1, byte[] keyType2, byte[] kek1, byte[] kek2,
            byte[] genKeyId1, byte[] genKeyId2) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNBCKMJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger clearLen, byte[] clearKey,
            byte[] targetKeyId) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNBENCJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            byte[] keyId, hikmNativeInteger textLen, byte[] clear, byte[] iv, hikmNativeInteger ruleCount,
            byte[] rule, hikmNativeInteger pad, byte[] chain, byte[] cipher) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNBDECJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            byte[] keyId, hikmNativeInteger textLen, byte[] cipher, byte[] iv, hikmNativeInteger ruleCount,
            byte[] rule, byte[] chain, byte[] clear) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNBSYEJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyLen, byte[] key,
            hikmNativeInteger keyParmsLen, byte[] keyParms, hikmNativeInteger blockSize,
            hikmNativeInteger ivLen, byte[] iv, hikmNativeInteger chainLen, byte[] chain,
            hikmNativeInteger textLen, byte[] text, hikmNativeInteger outLen, byte[] out,
            hikmNativeInteger optLen, byte[] opt) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNBSYDJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyLen, byte[] key,
            hikmNativeInteger keyParmsLen, byte[] keyParms, hikmNativeInteger blockSize,
            hikmNativeInteger ivLen, byte[] iv, hikmNativeInteger chainLen, byte[] chain,
            hikmNativeInteger textLen, byte[] text, hikmNativeInteger outLen, byte[] out,
            hikmNativeInteger optLen, byte[] opt) {
        answer(rc, rsn, 0, 0);
    }

    public void KMAESE(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv,
            hikmNativeInteger chainLen, byte[] chain, hikmNativeInteger textLen, byte[] text,
            hikmNativeInteger outLen, byte[] out) {
        answer(rc, rsn, 0, 0);
    }

    public void KMDESE(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv,
            hikmNativeInteger chainLen, byte[] chain, hikmNativeInteger textLen, byte[] text,
            hikmNativeInteger outLen, byte[] out) {
        answer(rc, rsn, 0, 0);
    }

    public void KMAESD(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv,
            hikmNativeInteger chainLen, byte[] chain, hikmNativeInteger textLen, byte[] text,
            hikmNativeInteger outLen, byte[] out) {
        answer(rc, rsn, 0, 0);
    }

    public void KMDESD(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv,
            hikmNativeInteger chainLen, byte[] chain, hikmNativeInteger textLen, byte[] text,
            hikmNativeInteger outLen, byte[] out) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNBOWHJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger textLen, byte[] text,
            hikmNativeInteger chainLen, byte[] chain, hikmNativeInteger hashLen, byte[] hash) {
        answer(rc, rsn, 0, 0);
    }

    public void KXMDSHA(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger textLen, byte[] text, byte[] state, byte[] hash) {
        answer(rc, rsn, 0, 0);
    }

    public void KXMDSHA256(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger textLen, byte[] text, byte[] state, byte[] hash) {
        answer(rc, rsn, 0, 0);
    }

    public void KXMDSHA384(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger textLen, byte[] text, byte[] state, byte[] hash) {
        answer(rc, rsn, 0, 0);
    }

    public void KXMDSHA512(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger ruleCount, byte[] rule,
            hikmNativeInteger textLen, byte[] text, byte[] state, byte[] hash) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDDSGJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger sigFieldLen,
            hikmNativeInteger sigBitLen, byte[] sigField) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDDSVJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger sigLen, byte[] sig) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDPKEJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger dataLen, byte[] data,
            hikmNativeInteger structLen, byte[] struct, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger outLen, byte[] out) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDPKDJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger dataLen, byte[] data,
            hikmNativeInteger structLen, byte[] struct, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger outLen, byte[] out) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDSYXJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger srcLen, byte[] srcKeyToken,
            hikmNativeInteger rsaLen, byte[] rsaPubToken, hikmNativeInteger encLen, byte[] enc) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDSYIJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger encLen, byte[] enc,
            hikmNativeInteger rsaPrivLen, byte[] rsaPrivToken, hikmNativeInteger tgtLen, byte[] tgt) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDPKBJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger kvsLen, byte[] kvs,
            hikmNativeInteger nameLen, byte[] name, hikmNativeInteger lenB, byte[] b,
            hikmNativeInteger lenC, byte[] c, hikmNativeInteger lenD, byte[] d,
            hikmNativeInteger lenE, byte[] e, hikmNativeInteger lenF, byte[] f,
            hikmNativeInteger tokenLen, byte[] token) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDPKGJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger regenLen, byte[] regen,
            hikmNativeInteger skelLen, byte[] skeleton, byte[] transportKeyId,
            hikmNativeInteger genLen, byte[] gen) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDPKXJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger srcLen, byte[] srcToken,
            hikmNativeInteger tgtLen, byte[] tgt) {
        answer(rc, rsn, 0, 0);
    }

    public void CSNDPKIJ(hikmNativeInteger rc, hikmNativeInteger rsn, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger srcLen, byte[] srcToken,
            byte[] importerKeyId, hikmNativeInteger tgtLen, byte[] tgt) {
        answer(rc, rsn, 0, 0);
    }

    /** Reports no crypto assist: leaves the flags false and slotInfo as given. */
    public void SetupCardInformation(CryptoCapabilities caps, byte[] slotInfo) {
    }
}
