package stub.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's view of one club board: the cells, the floor tiles and the two walls, read
 * from and written back to the board's serialized strings in the server state (the format
 * com.belratix.app.model.Board and BoardBase.setSerializedCells read). Cells and floor tiles are
 * found by their exact coordinates, as the change events give them.
 */
class ServerBoard {

	/** One board cell: "x,z,itemId,startTime,flags,secondaryItemId,state", x and z in server units. */
	static class Cell {
		int x;
		int z;
		int itemId;
		int startTime;
		int flags;
		int secondaryItemId;
		int state;

		Cell(int x, int z, int itemId, int startTime) {
			this.x = x;
			this.z = z;
			this.itemId = itemId;
			this.startTime = startTime;
		}
	}

	final JSONObject json;
	int width;
	int height;
	final List<Cell> cells = new ArrayList<Cell>();
	/** Floor tiles by "x,z" in tiles: {itemId, flags}. */
	final Map<String, int[]> ground = new LinkedHashMap<String, int[]>();
	/** Wall tiles by index: {itemId, decorationItemId}; wallx runs along x, wallz along z. */
	final Map<Integer, int[]> wallx = new LinkedHashMap<Integer, int[]>();
	final Map<Integer, int[]> wallz = new LinkedHashMap<Integer, int[]>();

	/**
	 * Reads the board; a negative start time in the cells means that many seconds before now, so
	 * the seed can hold drinks that are already done.
	 */
	ServerBoard(JSONObject json, int now) {
		this.json = json;
		width = json.optInt("width");
		height = json.optInt("height");
		for (String entry : json.optString("serializedCells").split(";")) {
			String[] f = entry.split(",");
			if (f.length >= 4) {
				Cell cell = new Cell(toInt(f[0]), toInt(f[1]), toInt(f[2]), toInt(f[3]));
				if (cell.startTime < 0) {
					cell.startTime = now + cell.startTime;
				}
				if (f.length >= 5) {
					cell.flags = toInt(f[4]);
				}
				if (f.length >= 7) {
					cell.secondaryItemId = toInt(f[5]);
					cell.state = toInt(f[6]);
				}
				cells.add(cell);
			}
		}
		for (String entry : json.optString("serializedGround").split(";")) {
			String[] f = entry.split(",");
			if (f.length >= 3) {
				ground.put(f[0].trim() + "," + f[1].trim(), new int[] { toInt(f[2]), f.length >= 4 ? toInt(f[3]) : 0 });
			}
		}
		readWall(json.optString("serializedWallx"), wallx);
		readWall(json.optString("serializedWallz"), wallz);
	}

	private static void readWall(String serialized, Map<Integer, int[]> wall) {
		for (String entry : serialized.split(";")) {
			String[] f = entry.split(",");
			if (f.length >= 3) {
				wall.put(toInt(f[0]), new int[] { toInt(f[1]), toInt(f[2]) });
			}
		}
	}

	private static int toInt(String s) {
		return Integer.parseInt(s.trim());
	}

	/** Writes the cells, floor and walls back into the board's JSON. */
	void write() {
		try {
			StringBuilder sb = new StringBuilder();
			for (Cell c : cells) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(c.x).append(',').append(c.z).append(',').append(c.itemId).append(',').append(c.startTime)
						.append(',').append(c.flags).append(',').append(c.secondaryItemId).append(',').append(c.state);
			}
			json.put("serializedCells", sb.toString());
			sb.setLength(0);
			for (Map.Entry<String, int[]> e : ground.entrySet()) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(e.getKey()).append(',').append(e.getValue()[0]);
				if (e.getValue()[1] != 0) {
					sb.append(',').append(e.getValue()[1]);
				}
			}
			json.put("serializedGround", sb.toString());
			json.put("serializedWallx", writeWall(wallx));
			json.put("serializedWallz", writeWall(wallz));
			json.put("width", width);
			json.put("height", height);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String writeWall(Map<Integer, int[]> wall) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, int[]> e : wall.entrySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(e.getKey()).append(',').append(e.getValue()[0]).append(',').append(e.getValue()[1]);
		}
		return sb.toString();
	}

	Cell cellAt(int x, int z) {
		for (Cell c : cells) {
			if (c.x == x && c.z == z) {
				return c;
			}
		}
		return null;
	}

	Cell removeCell(int x, int z) {
		for (Iterator<Cell> it = cells.iterator(); it.hasNext();) {
			Cell c = it.next();
			if (c.x == x && c.z == z) {
				it.remove();
				return c;
			}
		}
		return null;
	}

	/** The floor tile at x,z in tiles, created empty when the floor has none there. */
	int[] groundTile(int x, int z) {
		String key = x + "," + z;
		int[] tile = ground.get(key);
		if (tile == null) {
			tile = new int[2];
			ground.put(key, tile);
		}
		return tile;
	}

	/** The wall tile at an index of wall 1 (x) or 2 (z), created empty when missing. */
	int[] wallTile(int wallType, int index) {
		Map<Integer, int[]> wall = (wallType == 1) ? wallx : wallz;
		int[] tile = wall.get(index);
		if (tile == null) {
			tile = new int[2];
			wall.put(index, tile);
		}
		return tile;
	}

	/** The floor tiles watered by visitors, as the water mask "x,z;..." in server units. */
	String waterMask() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, int[]> e : ground.entrySet()) {
			if ((e.getValue()[1] & 1) != 0) {
				String[] xz = e.getKey().split(",");
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(toInt(xz[0]) * 120).append(',').append(toInt(xz[1]) * 120);
			}
		}
		return sb.toString();
	}
}
