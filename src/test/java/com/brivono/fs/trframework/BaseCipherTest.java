package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseCipherTest {

    private static byte[] counting(int length, int start) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = (byte) (start + i * 7);
        return out;
    }

    /** The session's frame key: kPin XOR "Enc Key1Enc Key2". */
    private static byte[] frameKey(byte[] kPin) {
        byte[] mask = CodecUtil.toLatin1Bytes("Enc Key1Enc Key2");
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) (kPin[i] ^ mask[i]);
        return key;
    }

    @Test
    public void feedbackCipherRoundTripsAndKeepsBothRegistersInStep() {
        byte[] key = frameKey(counting(16, 3));
        byte[] challenge = counting(16, 100);
        byte[] phone = challenge.clone();
        byte[] box = challenge.clone();

        // Mode 6: the phone encrypts, the box decrypts; 21 bytes end in a partial block.
        byte[] frame = counting(21, 1);
        byte[] sent = CipherUtil.encryptFeedback(key, phone, frame, frame.length);
        assertFalse(Arrays.equals(frame, sent));
        assertArrayEquals(frame, CipherUtil.decryptFeedback(key, box, sent, sent.length));
        assertArrayEquals(phone, box);
        assertFalse(Arrays.equals(challenge, phone));

        // The next frame goes on from the changed register, here from the box to the phone.
        byte[] reply = counting(8, 50);
        byte[] received = CipherUtil.encryptFeedback(key, box, reply, reply.length);
        assertArrayEquals(reply, CipherUtil.decryptFeedback(key, phone, received, received.length));

        // Mode 4 runs the pair the other way round (plaintext feedback) and also round-trips.
        byte[] boxed = CipherUtil.decryptFeedback(key, box, reply, reply.length);
        assertArrayEquals(reply, CipherUtil.encryptFeedback(key, phone, boxed, boxed.length));
        assertArrayEquals(phone, box);
    }

    @Test
    public void obtainKeyDataAndDerivedKeys() {
        // deriveIv: rotated challenge XOR kPin XOR [0, pin length, pin padded to 14 bytes].
        byte[] zero = new byte[16];
        byte[] expected = new byte[16];
        expected[1] = 4;
        System.arraycopy("1234".getBytes(StandardCharsets.US_ASCII), 0, expected, 2, 4);
        assertArrayEquals(expected, CipherUtil.deriveIv(zero, zero, "1234"));

        // The database key: a 16-byte CBC-MAC, the same for the same password on this install.
        byte[] key = CipherUtil.deriveKey(RuntimeEnvironment.getApplication(), "secret");
        assertEquals(16, key.length);
        assertArrayEquals(key, CipherUtil.deriveKey(RuntimeEnvironment.getApplication(), "secret"));
        assertFalse(Arrays.equals(key, CipherUtil.deriveKey(RuntimeEnvironment.getApplication(), "other")));

        // CBC-MAC takes whole key-length blocks and an IV as long as the key.
        assertNull(CipherUtil.cbcMac(new byte[15], zero, zero));
        assertNull(CipherUtil.cbcMac(new byte[16], zero, new byte[8]));
    }

    @Test
    public void gzipRoundTripAndTheServerEnvelope() {
        byte[] text = "{\"SyncCode\":\"0000\",\"ClientChallenge\":\"abc\"}".getBytes(StandardCharsets.UTF_8);
        byte[] packed = GzipUtils.compress(text);
        assertEquals(0x1F, packed[0] & 0xFF);
        assertEquals(0x8B, packed[1] & 0xFF);
        assertArrayEquals(text, GzipUtils.decompress(packed));
        assertNull(GzipUtils.decompress(text));

        // gzip, AES-CBC with zero padding, Base64, and back.
        byte[] key = counting(16, 9);
        byte[] iv = counting(16, 30);
        String body = CipherUtil.encryptString(key, iv, new String(text, StandardCharsets.UTF_8), true);
        assertEquals(new String(text, StandardCharsets.UTF_8), CipherUtil.decryptFromBase64(key, iv, body, true));
    }
}
