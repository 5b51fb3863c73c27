/*
 * Checks ProtocolCodec and CipherUtil against the stub CarLock. A token frame goes to the lock,
 * the reply is turned into a control frame, that frame is encrypted with the shared key, and the
 * lock's answer is decoded into a result code. The tests cover the full round trip, a replayed
 * frame, a wrong key, a wrong token, and frames whose start or end bytes are wrong or that are too
 * short.
 */
package cn.zaldarix.ble_control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.zaldarix.ble_control.protocol.ProtocolCodec;
import cn.zaldarix.ble_control.util.CipherUtil;
import cn.zaldarix.ble_control.util.HexUtil;
import stubs.lock.CarLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {
    private final CarLock lock = new CarLock("0C:1A:2B:3C:4D:5E", 20240615, "car-42-key");

    @Test
    public void roundTripWithTheLock() {
        byte[] token = ProtocolCodec.encodeToken(20240615);
        assertEquals("FE010134D8E70BEF", HexUtil.toHex(token));
        byte[] plain = ProtocolCodec.encodeFrame(lock.reply(token));
        byte[] data = CipherUtil.encrypt(plain, "car-42-key", 2);
        // The encrypted frame is 20 bytes, still begins FE02 and ends EF, while bytes 2 to 17
        // differ from the plain frame. The last argument, 2, is the control value that the lock
        // then records.
        assertEquals(20, data.length);
        assertEquals("FE02", HexUtil.toHex(data).substring(0, 4));
        assertTrue(HexUtil.toHex(data).endsWith("EF"));
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 2, 18), Arrays.copyOfRange(data, 2, 18)));
        assertEquals(0, ProtocolCodec.decode(lock.reply(data)).getCode());
        assertEquals(2, lock.lastControl);
        // the nonce serves one control frame only: a replay is refused
        assertEquals(-11, ProtocolCodec.decode(lock.reply(data)).getCode());
    }

    @Test
    public void wrongKeyOrTokenIsRefused() {
        byte[] plain = ProtocolCodec.encodeFrame(lock.reply(ProtocolCodec.encodeToken(20240615)));
        // A frame encrypted with another key is refused with -11, and the lock stays locked.
        assertEquals(-11, ProtocolCodec.decode(lock.reply(CipherUtil.encrypt(plain, "other-key", 1))).getCode());
        assertTrue(lock.locked);
        // A token the lock does not accept makes the reply encode to 20 zero bytes, the same
        // result as a reply whose end byte is broken.
        assertArrayEquals(new byte[20], ProtocolCodec.encodeFrame(lock.reply(ProtocolCodec.encodeToken(20240616))));
    }

    @Test
    public void framesNotFromFeToEfAreDropped() {
        byte[] reply = lock.reply(ProtocolCodec.encodeToken(20240615));
        byte[] broken = reply.clone();
        broken[reply.length - 1] = 0;
        assertArrayEquals(new byte[20], ProtocolCodec.encodeFrame(broken));
        // A token frame cut to 7 bytes gets no reply from the lock.
        assertNull(lock.reply(Arrays.copyOf(ProtocolCodec.encodeToken(20240615), 7)));
        // decode gives -10 both for a frame starting 02 and for a five-byte frame that does start
        // FE and end EF.
        assertEquals(-10, ProtocolCodec.decode(HexUtil.toBytes("0282000082EF")).getCode());
        assertEquals(-10, ProtocolCodec.decode(HexUtil.toBytes("FE820001EF")).getCode());
    }
}
