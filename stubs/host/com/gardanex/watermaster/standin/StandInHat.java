// A stand-in for the hat device (the device cannot be had here): answers the hat's command frames from its own state.
package com.gardanex.watermaster.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The hat's frames are FF, L, func, L-1 payload bytes, checksum (sum of the bytes before it);
 * it answers in the same form. Its clock counts local seconds as the phone set them; drink and
 * TDS records are streamed one a frame, ended by FF FF FF FF.
 */
public class StandInHat extends StandInDevice {
	public static final String SERVICE = "0000dfb0-0000-1000-8000-00805f9b34fb";
	public static final String CHAR = "0000dfb1-0000-1000-8000-00805f9b34fb";

	public int temperature = 25, power = 90, tds = 80;
	/** the clock the phone set (local seconds), 0 until set */
	public int clock = 0;
	/** drinks planned for a day and the monitor times received ("hhmm" as the phone wrote them) */
	public int drinkTimes = 0;
	public final List<String> monitorTimes = new ArrayList<String>();
	/** drink times and TDS records {time, tds}, in clock seconds */
	public final List<Integer> drinks = new ArrayList<Integer>();
	public final List<int[]> tdsRecords = new ArrayList<int[]>();

	public StandInHat(String name, String address) {
		super(name, address, SERVICE, CHAR);
	}

	@Override
	protected void command(byte[] cmd) {
		if (cmd.length < 4 || (cmd[0] & 0xFF) != 0xFF || (cmd[1] & 0xFF) + 3 != cmd.length) {
			return;
		}
		int sum = 0;
		for (int i = 0; i < cmd.length - 1; i++) {
			sum += cmd[i];
		}
		if ((byte) sum != cmd[cmd.length - 1]) {
			return;
		}
		int func = cmd[2] & 0xFF;
		int value = cmd.length >= 8 ? toInt(cmd, 3) : 0;
		if (binding(func, value) || !authed) {
			return;
		}
		switch (func) {
		case 0x02:
			clock = value;
			reply(0x82, 1);
			break;
		case 0x09:
			drinkTimes = value;
			reply(0x89, 1);
			break;
		case 0x11:
			monitorTimes.clear();
			reply(0x91, 1);
			break;
		case 0x10:
			monitorTimes.add(new String(new byte[] { cmd[3], cmd[4], cmd[5], cmd[6] }));
			reply(0x90, monitorTimes.size());
			break;
		case 0x29:
			reply(0xA9, 1);
			break;
		case 0x23:
			reply(0xA3, temperature);
			break;
		case 0x25:
			reply(0xA5, tds & 0xFFFF);
			break;
		case 0x2A:
			reply(0xAA, power);
			break;
		case 0x28:
			reply(0xA8, tds);
			break;
		case 0x44:
			for (int t : drinks) {
				if (t > value) {
					reply(0xB4, t);
				}
			}
			reply(0xB4, -1);
			break;
		case 0x27:
			for (int[] r : tdsRecords) {
				if (r[0] > value) {
					notifyPhone(frame(0xA7, concat(intBytes(r[0]), intBytes(r[1]))));
				}
			}
			reply(0xA7, -1);
			break;
		default:
			break;
		}
	}

	private static byte[] frame(int func, byte[] payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = (byte) 0xFF;
		f[1] = (byte) (payload.length + 1);
		f[2] = (byte) func;
		System.arraycopy(payload, 0, f, 3, payload.length);
		int sum = 0;
		for (int i = 0; i < f.length - 1; i++) {
			sum += f[i];
		}
		f[f.length - 1] = (byte) sum;
		return f;
	}

	@Override
	protected void reply(int func, int value) {
		notifyPhone(frame(func, intBytes(value)));
	}
}
