// A stand-in for the smart water cup (the device cannot be had here): answers the cup's command frames from its own state.
package com.gardanex.watermaster.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The cup's frames are FF, func, four bytes (the plan frame: FF 09 and 18 bytes); it answers
 * FF, func|0x80, four bytes, where the last byte is the status (1 = done) or the value.
 */
public class StandInCup extends StandInDevice {
	public static final String SERVICE = "0000ffa0-0000-1000-8000-00805f9b34fb";
	public static final String CHAR = "0000ffa6-0000-1000-8000-00805f9b34fb";

	/** water temperature °C, battery %, TDS ppm, water left ml */
	public int temperature = 42, power = 80, tds = 120, rest = 300;
	/** the cup's clock as the phone set it: hour, minute, second */
	public int[] time;
	/** plan slots as received: hour, minute, every (minutes) */
	public final List<int[]> plan = new ArrayList<int[]>();
	/** drinks not yet handed to the phone: days ago, hour, minute, ml */
	public final List<int[]> drinks = new ArrayList<int[]>();
	public boolean calibrated = false;
	private int cursor = 0;

	public StandInCup(String name, String address) {
		super(name, address, SERVICE, CHAR);
	}

	@Override
	protected void command(byte[] cmd) {
		if (cmd.length < 6 || (cmd[0] & 0xFF) != 0xFF) {
			return;
		}
		int func = cmd[1] & 0xFF;
		int value = toInt(cmd, 2);
		if (binding(func, value) || !authed) {
			return;
		}
		switch (func) {
		case 0x01: // date: nothing kept
			reply(0x81, 1);
			break;
		case 0x02:
			time = new int[] { cmd[2], cmd[3], cmd[4] };
			reply(0x82, 1);
			break;
		case 0x09: {
			int count = cmd[18] & 0xFF, seq = cmd[19] & 0xFF;
			if (seq == 1) {
				plan.clear();
			}
			for (int i = 0; i < count && i < 4; i++) {
				int j = 2 + i * 4;
				plan.add(new int[] { cmd[j], cmd[j + 1], ((cmd[j + 2] & 0xFF) << 8) | (cmd[j + 3] & 0xFF) });
			}
			reply(0x89, seq);
			break;
		}
		case 0x20: {
			byte[] all = new byte[20];
			all[0] = (byte) 0xFF;
			all[1] = (byte) 0xA0;
			put2(all, 2, temperature);
			put2(all, 4, power);
			put2(all, 6, tds);
			put2(all, 8, rest);
			System.arraycopy(lastDrink(), 0, all, 10, 4);
			notifyPhone(all);
			break;
		}
		case 0x21:
			notifyPhone(concat(new byte[] { (byte) 0xFF, (byte) 0xA1 }, lastDrink()));
			break;
		case 0x22: {
			int total = 0;
			for (int[] d : drinks) {
				total += d[0] == 0 ? d[3] : 0;
			}
			reply(0xA2, total);
			break;
		}
		case 0x23:
			reply(0xA3, temperature);
			break;
		case 0x24:
			reply(0xA4, rest);
			break;
		case 0x25: {
			java.util.Calendar c = java.util.Calendar.getInstance();
			notifyPhone(new byte[] { (byte) 0xFF, (byte) 0xA5, (byte) c.get(java.util.Calendar.HOUR_OF_DAY),
					(byte) c.get(java.util.Calendar.MINUTE), (byte) (tds >> 8), (byte) tds });
			break;
		}
		case 0x26:
			records();
			break;
		case 0x29:
			reply(0xA9, 1);
			break;
		case 0x2A:
			reply(0xAA, power);
			break;
		case 0xFC:
			calibrated = true;
			reply(0xFC, 1);
			break;
		default: // 0xAA answers the cup's heartbeat: nothing to say
			break;
		}
	}

	/** The next page of up to four drinks: FF A6, four records, count, end (FF on the last page). */
	private void records() {
		byte[] page = new byte[20];
		page[0] = (byte) 0xFF;
		page[1] = (byte) 0xA6;
		java.util.Arrays.fill(page, 2, 18, (byte) 0xFF);
		int count = 0;
		while (count < 4 && cursor < drinks.size()) {
			int[] d = drinks.get(cursor++);
			byte[] r = { (byte) d[0], (byte) d[1], (byte) d[2], (byte) (d[3] / 4) };
			System.arraycopy(r, 0, page, 2 + count * 4, 4);
			count++;
		}
		boolean last = cursor >= drinks.size();
		page[18] = (byte) (count == 0 ? 255 : count);
		page[19] = (byte) (last ? 0xFF : 0);
		if (last) {
			// handed over: the cup forgets them
			drinks.clear();
			cursor = 0;
		}
		notifyPhone(page);
	}

	private byte[] lastDrink() {
		if (drinks.isEmpty()) {
			return new byte[] { -1, -1, -1, -1 };
		}
		int[] d = drinks.get(drinks.size() - 1);
		return new byte[] { (byte) d[0], (byte) d[1], (byte) d[2], (byte) (d[3] / 4) };
	}

	private static void put2(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	@Override
	protected void reply(int func, int value) {
		notifyPhone(concat(new byte[] { (byte) 0xFF, (byte) func }, intBytes(value)));
	}
}
