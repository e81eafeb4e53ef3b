// Stand-in for the lock box's GATT side (a Bluetooth LE broker device), on Robolectric's Bluetooth
// shadows: the service and its 5 characteristics, the packet transport with its received bitmasks
// and resends, and replies to the broker commands, framed and encrypted with the project's own code.
package com.brivono.fs.trframework;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * One box of LockBoxes: serial, system code and the KPIN token it shares with the server. The
 * advertised system code picks the encryption mode (00000000 makes the phone fall back to mode 4);
 * the start connection reply carries the box's own system code (brokerSystemCode). LockBoxes hands
 * every GATT connection to a box's device to {@link #onNewGattConnection}; each connection starts
 * a fresh box session, while what was written to the box (memory, system code) stays.
 */
class LockBoxProtocol {
	private static final HashMap<String, LockBoxProtocol> byAddress = new HashMap<>();

	private static final UUID SERVICE = UUID.fromString("1BC5D5A5-0200-9CA5-E311-770E2068DC76");
	private static final UUID CTRL = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
	private static final UUID TX_STATUS = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
	private static final UUID TX_BUFFER = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
	private static final UUID RX_BUFFER = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
	private static final UUID RX_STATUS = UUID.fromString("1BC5D5A5-0200-A786-E411-0FC9E0F8F25B");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int PACKET_DATA = 18;
	private static final int FIRMWARE = 5;

	private final LockBoxes.Box box;
	final long serial;
	/** Remote programming gives the box a new system code. */
	long systemCode;
	private final byte[] kpinToken;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final SecureRandom random = new SecureRandom();
	/** What the install commands wrote to memory, by address. */
	final HashMap<Long, byte[]> memory = new HashMap<>();
	/** Every plain frame the box received, in order. */
	final ArrayList<byte[]> received = new ArrayList<>();

	/** Faults to simulate: the index of the next phone packet / box packet lost on the air, and
	 * the code the next reply carries instead of its command's (a box answering out of turn). */
	int losePhonePacket = -1;
	int loseBoxPacket = -1;
	int replyCode = -1;

	// One connection's state
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private BluetoothGattCharacteristic txBuffer;
	private BluetoothGattCharacteristic ctrl;
	private byte[] rxFrame;
	private int rxMask;
	private byte[] lastReply;
	private int mode;
	private boolean encrypting;
	private byte[] key;
	private byte[] register;

	LockBoxProtocol(LockBoxes.Box box, byte[] kpinToken) {
		this.box = box;
		this.serial = box.serial;
		this.systemCode = Long.parseLong(box.brokerSystemCode, 16);
		this.kpinToken = kpinToken;
	}

	/** The box at this address, once the app has connected to it (tests simulate radio loss on it). */
	static synchronized LockBoxProtocol forAddress(String address) {
		return byAddress.get(address);
	}

	/** A GATT connection to a box's device (ShadowBluetoothDevice's connection interceptor). */
	static synchronized void onNewGattConnection(BluetoothGatt g) {
		String address = g.getDevice().getAddress();
		LockBoxes.Box box = LockBoxes.boxFor(address);
		if (box == null) {
			return;
		}
		LockBoxProtocol protocol = byAddress.get(address);
		// A box of an earlier LockBoxes.start starts over
		if (protocol == null || protocol.box != box) {
			protocol = new LockBoxProtocol(box, LockBoxes.kpinToken());
			byAddress.put(address, protocol);
		}
		protocol.connect(g);
	}

	private void connect(final BluetoothGatt g) {
		gatt = g;
		rxFrame = null;
		rxMask = 0;
		lastReply = null;
		encrypting = false;
		ShadowBluetoothGatt shadow = shadowOf(g);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic(RX_BUFFER, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		service.addCharacteristic(characteristic(TX_STATUS, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		service.addCharacteristic(characteristic(RX_STATUS, BluetoothGattCharacteristic.PROPERTY_WRITE));
		txBuffer = characteristic(TX_BUFFER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		ctrl = characteristic(CTRL, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		service.addCharacteristic(txBuffer);
		service.addCharacteristic(ctrl);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(txBuffer);
		shadow.allowCharacteristicNotification(ctrl);
		phone = shadow.getGattCallback();
		shadow.setGattCallback(new Tap(phone));
		final String address = g.getDevice().getAddress();
		main.post(() -> {
			setConnected(g.getDevice(), true);
			shadowOf(g).notifyConnection(address);
		});
	}

	/** What BluetoothManager.getConnectionState reports for the device. */
	private static void setConnected(BluetoothDevice device, boolean connected) {
		BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
		if (connected) {
			shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
			return;
		}
		// The shadow only adds devices; its list is static and private
		try {
			Field field = ShadowBluetoothManager.class.getDeclaredField("bleDevices");
			field.setAccessible(true);
			Method deviceOf = Class.forName(ShadowBluetoothManager.class.getName() + "$BleDevice").getDeclaredMethod("device");
			deviceOf.setAccessible(true);
			Iterator<?> it = ((List<?>) field.get(null)).iterator();
			while (it.hasNext()) {
				if (device.equals(deviceOf.invoke(it.next()))) {
					it.remove();
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
		if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
			c.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
		}
		return c;
	}

	/** The phone's callback with the box listening in on what the phone writes. */
	private class Tap extends BluetoothGattCallback {
		private final BluetoothGattCallback real;

		Tap(BluetoothGattCallback real) {
			this.real = real;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				setConnected(g.getDevice(), false);
				encrypting = false;
				rxMask = 0;
			}
			real.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final UUID uuid = c.getUuid();
			final byte[] value = c.getValue();
			// The box acts after the write is acknowledged, as a radio would.
			main.post(() -> onWrite(uuid, value));
			real.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			real.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			real.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			real.onCharacteristicChanged(g, c, value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			real.onCharacteristicChanged(g, c);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			real.onReadRemoteRssi(g, rssi, status);
		}
	}

	private void onWrite(UUID uuid, byte[] value) {
		if (RX_BUFFER.equals(uuid)) {
			receivePacket(value);
		} else if (TX_STATUS.equals(uuid) && value != null && value.length >= 2) {
			// The phone's received bitmask: send what it lacks of the last reply again
			if (lastReply != null) {
				sendPackets(lastReply, ByteReader.readUInt16(0, value, 0));
			}
		}
		// RX_STATUS carries the phone's message timeout; the box has nothing to answer.
	}

	// Transport: [length & FF, index << 4 | length >> 8] then up to 18 bytes

	private void receivePacket(byte[] packet) {
		int length = (packet[0] & 0xFF) + ((packet[1] & 0x0F) << 8);
		int index = (packet[1] & 0xF0) >> 4;
		if (index == losePhonePacket) {
			losePhonePacket = -1;
			return;
		}
		int count = (length + PACKET_DATA - 1) / PACKET_DATA;
		if (rxMask == 0 || rxFrame == null || rxFrame.length != length) {
			rxFrame = new byte[length];
			rxMask = 0;
		}
		System.arraycopy(packet, 2, rxFrame, index * PACKET_DATA, packet.length - 2);
		rxMask |= 1 << index;
		int expected = (1 << count) - 1;
		if (rxMask == expected) {
			rxMask = 0;
			onFrame(rxFrame);
		} else if (index == count - 1) {
			// The last packet came but some are missing: tell the phone what arrived
			byte[] status = new byte[2];
			ByteReader.writeUInt16(0, status, 0, rxMask);
			notify(ctrl, status);
		}
	}

	private void sendPackets(byte[] frame, int phoneHas) {
		int count = (frame.length + PACKET_DATA - 1) / PACKET_DATA;
		for (int i = 0; i < count; i++) {
			if ((phoneHas & (1 << i)) != 0) {
				continue;
			}
			int n = Math.min(PACKET_DATA, frame.length - i * PACKET_DATA);
			byte[] packet = new byte[n + 2];
			packet[0] = (byte) (frame.length & 0xFF);
			packet[1] = (byte) (i << 4 | (frame.length >> 8) & 0x0F);
			System.arraycopy(frame, i * PACKET_DATA, packet, 2, n);
			if (i == loseBoxPacket) {
				loseBoxPacket = -1;
				continue;
			}
			notify(txBuffer, packet);
		}
	}

	private void notify(BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		phone.onCharacteristicChanged(gatt, c, value);
	}

	// Frames

	private void onFrame(byte[] frame) {
		byte[] plain = frame.clone();
		if (encrypting) {
			if (mode == 6) {
				plain = CipherUtil.decryptFeedback(key, register, frame, frame.length);
			} else if (frame.length > 1) {
				byte[] rest = CipherUtil.decryptFeedback(key, register, ByteArrays.copyRange(frame, 1, frame.length - 1), frame.length - 1);
				System.arraycopy(rest, 0, plain, 1, rest.length);
			}
		}
		received.add(plain);
		byte[] reply = answer(plain);
		if (replyCode >= 0) {
			reply[0] = (byte) replyCode;
			replyCode = -1;
		}
		byte[] out = reply;
		if (encrypting) {
			if (mode == 6) {
				out = CipherUtil.encryptFeedback(key, register, reply, reply.length);
			} else {
				// Mode 4: the phone deciphers with its encrypting function, so the box feeds back plain text
				out = reply.clone();
				byte[] rest = CipherUtil.decryptFeedback(key, register, ByteArrays.copyRange(reply, 1, reply.length - 1), reply.length - 1);
				System.arraycopy(rest, 0, out, 1, rest.length);
			}
		}
		if (plain[0] == (byte) BrokerOpcode.StartConnection.code && mode == 6) {
			encrypting = true;
		} else if (plain[0] == (byte) BrokerOpcode.SendConfiguration.code && mode == 4) {
			encrypting = true;
		}
		lastReply = out;
		sendPackets(out, 0);
	}

	/** The reply to one plain command frame. */
	private byte[] answer(byte[] cmd) {
		int op = cmd[0] & 0xFF;
		if (op == BrokerOpcode.StartConnection.code) {
			return startConnection(cmd);
		}
		if (op == BrokerOpcode.SendConfiguration.code) {
			byte[] reply = status(op, 0, 4);
			// The KPIN address: the phone looks its KPIN up by it
			ByteReader.writeUInt32(1, reply, 2, serial);
			key = encryptionKey(kpinFor(serial));
			return reply;
		}
		if (op == BrokerOpcode.SendIdentity.code || op == BrokerOpcode.ObtainKey.code || op == BrokerOpcode.ObtainKeyAuthorize.code
				|| op == BrokerOpcode.CloseConnection.code || op == BrokerOpcode.VerifyCode.code || op == BrokerOpcode.WriteRtc.code) {
			return status(op, 0, 0);
		}
		if (op == BrokerOpcode.RemoteProgram.code) {
			// The programming data: the new system code, then the serial of the box it is for
			if (cmd.length >= 9 && ByteReader.readUInt32(1, cmd, 5) == serial) {
				systemCode = ByteReader.readUInt32(1, cmd, 1);
			}
			return status(op, 0, 0);
		}
		if (op == BrokerOpcode.ObtainKeyExecute.code) {
			// Opened: the box's reference time as date-time and RTC
			byte[] reply = status(op, 0, 10);
			long now = System.currentTimeMillis();
			putDateTime(reply, 2, now);
			putRtc(reply, 8, now);
			return reply;
		}
		if (op == BrokerOpcode.HostCommand.code) {
			// The box's host answers a command with its bytes; an empty one is not supported (0x2C)
			if (cmd.length < 2) {
				return status(op, 0x2C, 0);
			}
			byte[] reply = status(op, 0, cmd.length - 1);
			System.arraycopy(cmd, 1, reply, 2, cmd.length - 1);
			return reply;
		}
		if (op == BrokerOpcode.WriteMemory.code) {
			long address = ByteReader.readUInt32(1, cmd, 1);
			int size = ByteReader.readUInt16(1, cmd, 5);
			memory.put(address, ByteArrays.copyRange(cmd, 7, size));
			return status(op, 0, 0);
		}
		if (op == BrokerOpcode.ReadMemory.code) {
			long address = ByteReader.readUInt32(1, cmd, 1);
			int size = ByteReader.readUInt16(1, cmd, 5);
			byte[] reply = new byte[1 + size];
			reply[0] = (byte) op;
			byte[] stored = memory.get(address);
			if (stored != null) {
				System.arraycopy(stored, 0, reply, 1, Math.min(size, stored.length));
			}
			return reply;
		}
		if (op == BrokerOpcode.GetVersion.code) {
			byte[] reply = status(op, 0, 3);
			reply[2] = (byte) FIRMWARE;
			return reply;
		}
		if (op == BrokerOpcode.GetDerivedPrivateEventKey.code) {
			byte[] reply = status(op, 0, 16);
			System.arraycopy(CipherUtil.sha256(kpinFor(serial)), 0, reply, 2, 16);
			return reply;
		}
		return status(op, 0x2C, 0);
	}

	private byte[] startConnection(byte[] cmd) {
		mode = cmd.length > 1 ? cmd[1] & 0xFF : 4;
		byte[] reply = status(BrokerOpcode.StartConnection.code, 0, 48);
		reply[2] = 1;
		reply[3] = 1;
		reply[4] = FIRMWARE;
		ByteReader.writeUInt32(1, reply, 5, serial);
		ByteReader.writeUInt32(1, reply, 9, systemCode);
		long now = System.currentTimeMillis();
		putDateTime(reply, 17, now);
		putRtc(reply, 23 + 7, now);
		byte[] challenge = new byte[16];
		random.nextBytes(challenge);
		System.arraycopy(challenge, 0, reply, 34, 16);
		register = challenge.clone();
		if (mode == 6) {
			key = encryptionKey(kpinToken);
		}
		return reply;
	}

	/** The KPIN kept at an address: the address then a 12-byte token, or a 16-byte token alone. */
	private byte[] kpinFor(long address) {
		byte[] kpin = new byte[16];
		int at = 0;
		if (kpinToken.length == 12) {
			ByteReader.writeUInt32(1, kpin, 0, address);
			at = 4;
		}
		System.arraycopy(kpinToken, 0, kpin, at, Math.min(kpinToken.length, 16 - at));
		return kpin;
	}

	private static byte[] encryptionKey(byte[] kpin) {
		byte[] mask = CodecUtil.toLatin1Bytes("Enc Key1Enc Key2");
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (kpin[i] ^ mask[i]);
		}
		return key;
	}

	private static byte[] status(int op, int status, int extra) {
		byte[] reply = new byte[2 + extra];
		reply[0] = (byte) op;
		reply[1] = (byte) status;
		return reply;
	}

	private static void putDateTime(byte[] b, int at, long millis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		int[] parts = {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		for (int i = 0; i < 6; i++) {
			b[at + i] = (byte) ((parts[i] / 10) << 4 | parts[i] % 10);
		}
	}

	private static void putRtc(byte[] b, int at, long millis) {
		ByteReader.writeUInt16(0, b, at, UtcDates.secondsSinceLastEpochDay(millis));
		ByteReader.writeUInt16(0, b, at + 2, UtcDates.daysSinceEpoch(millis));
	}
}
