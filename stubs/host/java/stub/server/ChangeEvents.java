/*
 * A ChangeEvents wraps one mutable JSON state and edits it in place. apply is the entry point. It
 * splits the batch on ";" and then ",", and skips lines with fewer than three fields or with a
 * version not above the user's changeEventVersion. For each remaining line it runs the DJ meter to
 * that event's time, then dispatches on the code in the third field. The board is parsed into a
 * ServerBoard on first use and written back only by commit, which apply calls at the end, so board
 * edits made outside apply stay unsaved until commit runs. Friend boards touched by water are read
 * and written within that one call.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The stand-in server's rules over the player's state: it applies the change events the game
 * sends (the CSV lines of com.belratix.dolphin.model.ChangeEvent, ";"-separated) to the state the
 * way the game applies them locally (costs, refunds, storage, board cells, experience, quest
 * progress, the DJ meter and its coins), and gives the calls the player helpers they share.
 */
class ChangeEvents {

	private static final int CELL_FLAG_WATERED = 1;
	private static final int CELL_FLAG_FERTILIZED = 2;
	private static final int CELL_FLAG_NEW = 8;
	private static final int CELL_FLAG_UNDER_CONSTRUCTION = 0x100;
	private static final int CELL_FLAG_IN_PREPARATION = 0x200;

	private final JSONObject state;
	private ServerBoard board;

	ChangeEvents(JSONObject state) {
		this.state = state;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	//
	// Player helpers
	//

	JSONObject user() {
		return state.optJSONObject("userInfo");
	}

	JSONObject item(int id) {
		JSONObject items = state.optJSONObject("items");
		return items != null ? items.optJSONObject(String.valueOf(id)) : null;
	}

	static int unrotatedId(JSONObject item) {
		int subgroup = item.optInt("subgroup");
		int group = item.optInt("group");
		return subgroup > 0 ? subgroup : (group > 0 ? group : item.optInt("id"));
	}

	int unrotatedId(int itemId) {
		JSONObject item = item(itemId);
		return item != null ? unrotatedId(item) : itemId;
	}

	void addCash(long delta) {
		put(user(), "cash", user().optLong("cash") + delta);
	}

	void addFavor(int delta) {
		put(user(), "favorAmount", user().optInt("favorAmount") + delta);
	}

	void addExperience(int delta) {
		int experience = user().optInt("experience") + delta;
		put(user(), "experience", experience);
		put(user(), "displayExperience", experience);
	}

	void addToUser(String key, int delta) {
		put(user(), key, user().optInt(key) + delta);
	}

	/** The level from experience and the level schedule, as UserInfo.getLevel counts it. */
	int level() {
		JSONArray schedule = state.optJSONArray("levelSchedule");
		int experience = user().optInt("experience");
		int count = schedule != null ? schedule.length() : 0;
		for (int i = 0; i < count; i++) {
			if (experience < schedule.optInt(i)) {
				return i + 1;
			}
		}
		return count + 1;
	}

	JSONObject storedItems() {
		JSONObject stored = state.optJSONObject("storedItems");
		if (stored == null) {
			stored = new JSONObject();
			put(state, "storedItems", stored);
		}
		return stored;
	}

	int storedCount(int itemId) {
		JSONObject entry = storedItems().optJSONObject(String.valueOf(unrotatedId(itemId)));
		return entry != null ? entry.optInt("count") : 0;
	}

	/** Adds to (or, with a negative count, takes from) the stack of the item's unrotated id. */
	void store(int itemId, int count, int time) {
		int id = unrotatedId(itemId);
		JSONObject stored = storedItems();
		JSONObject entry = stored.optJSONObject(String.valueOf(id));
		int newCount = (entry != null ? entry.optInt("count") : 0) + count;
		if (newCount <= 0) {
			stored.remove(String.valueOf(id));
			return;
		}
		if (entry == null) {
			entry = new JSONObject();
			put(entry, "type", "UserItem");
			put(entry, "itemId", id);
			put(entry, "giftName", "");
			put(stored, String.valueOf(id), entry);
		}
		put(entry, "count", newCount);
		if (count > 0) {
			put(entry, "lastStoredTime", time);
		}
	}

	/** Takes one from storage when there is one, else the item's price, as BoardManager.chargeItemCost. */
	void chargeItemCost(JSONObject item, int time) {
		if (storedCount(item.optInt("id")) > 0) {
			store(item.optInt("id"), -1, time);
		} else {
			addCash(-item.optLong("cost"));
			addFavor(-item.optInt("favorCost"));
		}
	}

	/** The player's own board, read once per batch; commit() writes it back. */
	ServerBoard board() {
		if (board == null) {
			board = new ServerBoard(state.optJSONObject("board"), now());
		}
		return board;
	}

	void commit() {
		if (board != null) {
			board.write();
		}
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject child(JSONObject o, String key) {
		JSONObject c = o.optJSONObject(key);
		if (c == null) {
			c = new JSONObject();
			put(o, key, c);
		}
		return c;
	}

	//
	// Change events
	//

	/**
	 * Applies the events newer than the user's changeEventVersion, each at its own time, and runs
	 * the DJ meter up to the last one. Returns the number applied.
	 */
	int apply(String csv) {
		int applied = 0;
		int lastTime = 0;
		for (String line : csv.split(";")) {
			String[] fields = line.split(",");
			if (fields.length < 3) {
				continue;
			}
			int version = Integer.parseInt(fields[0].trim());
			if (version <= user().optInt("changeEventVersion")) {
				continue;
			}
			put(user(), "changeEventVersion", version);
			int time = Integer.parseInt(fields[1].trim());
			meterTick(time);
			applyEvent(fields[2].trim(), fields, time);
			lastTime = Math.max(lastTime, time);
			applied++;
		}
		if (applied > 0) {
			meterTick(lastTime);
		}
		commit();
		return applied;
	}

	private static int intField(String[] fields, int index) {
		return Integer.parseInt(fields[index].trim());
	}

	private void applyEvent(String code, String[] fields, int time) {
		ServerBoard serverBoard = board();
		if (code.equals("a")) {
			JSONObject item = item(intField(fields, 5));
			ServerBoard.Cell cell = new ServerBoard.Cell(intField(fields, 3), intField(fields, 4), intField(fields, 5), time);
			cell.flags |= CELL_FLAG_NEW;
			if (stageCount(item) > 0) {
				cell.flags |= CELL_FLAG_IN_PREPARATION;
				cell.startTime = 0;
			} else if (isConstructable(item)) {
				cell.flags |= CELL_FLAG_UNDER_CONSTRUCTION;
			}
			serverBoard.cells.add(cell);
			addCash(-item.optLong("cost"));
			addFavor(-item.optInt("favorCost"));
			addToUser("totalSpentCash", (int) item.optLong("cost"));
			addToUser("totalSpentFavorPoints", item.optInt("favorCost"));
			addExperience(addToWorldExperience(item));
			creditQuest(unrotatedId(item), 5);
		} else if (code.equals("u")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			JSONObject newItem = item(intField(fields, 6));
			if (cell != null && newItem != null) {
				cell.itemId = newItem.optInt("id");
				addCash(-newItem.optLong("cost"));
				addFavor(-newItem.optInt("favorCost"));
				addExperience(newItem.optInt("experience"));
				gainMastery(cell.itemId, "masteryPointsForPlantingItem");
				creditQuest(unrotatedId(newItem), cell.itemId == 2 ? 5 : 10);
			}
		} else if (code.equals("m")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				cell.x = intField(fields, 6);
				cell.z = intField(fields, 7);
				// a plain move sends new item 0 and keeps the item (BoardManagerBase.moveCell)
				if (intField(fields, 8) > 0) {
					cell.itemId = intField(fields, 8);
				}
			}
		} else if (code.equals("s")) {
			ServerBoard.Cell cell = serverBoard.removeCell(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				addCash(item(cell.itemId).optLong("sellingPrice"));
			}
		} else if (code.equals("st")) {
			ServerBoard.Cell cell = serverBoard.removeCell(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				store(cell.itemId, 1, time);
			}
		} else if (code.equals("ust")) {
			int itemId = intField(fields, 5);
			store(itemId, -1, time);
			JSONObject item = item(itemId);
			serverBoard.cells.add(new ServerBoard.Cell(intField(fields, 3), intField(fields, 4), itemId, item.optInt("maturity") > 0 ? time : 0));
		} else if (code.equals("stw") || code.equals("swd")) {
			int[] tile = serverBoard.wallTile(intField(fields, 4), intField(fields, 3));
			if (tile[1] > 0) {
				if (code.equals("stw")) {
					store(tile[1], 1, time);
				} else {
					addCash(item(tile[1]).optLong("sellingPrice"));
				}
				tile[1] = 0;
			}
		} else if (code.equals("rg")) {
			JSONObject item = item(intField(fields, 5));
			int[] tile = serverBoard.groundTile(intField(fields, 3), intField(fields, 4));
			chargeItemCost(item, time);
			if (tile[0] > 0) {
				store(tile[0], 1, time);
			}
			tile[0] = item.optInt("id");
		} else if (code.equals("rw")) {
			int wallType = fields[3].trim().equals("x") ? 1 : 2;
			JSONObject item = item(intField(fields, 5));
			int[] tile = serverBoard.wallTile(wallType, intField(fields, 4));
			chargeItemCost(item, time);
			if (item.optInt("category") == 4) {
				if (tile[0] > 0) {
					store(tile[0], 1, time);
				}
				tile[0] = item.optInt("id");
			} else {
				if (tile[1] > 0) {
					store(tile[1], 1, time);
				}
				tile[1] = item.optInt("id");
			}
			addExperience(item.optInt("experience"));
		} else if (code.equals("h")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				harvest(cell, time);
			}
		} else if (code.equals("pc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				prepare(cell, time);
			}
		} else if (code.equals("sfc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			JSONObject drink = item(intField(fields, 6));
			if (cell != null && drink != null) {
				startContract(cell, drink, time);
			}
		} else if (code.equals("pfc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null && cell.secondaryItemId > 0) {
				JSONObject drink = item(cell.secondaryItemId);
				int stages = stageCount(drink);
				cell.state++;
				if (cell.state == preStageCount(drink)) {
					cell.startTime = time;
				}
				if (stages > 0) {
					addExperience(drink.optInt("experience") / stages);
				}
				gainMastery(cell.secondaryItemId, "masteryPointsForPlantingItem");
			}
		} else if (code.equals("cfc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null && cell.secondaryItemId > 0) {
				int percent = state.optJSONObject("appConstants").optInt("cancelFactoryContractRefundPercentage");
				addCash((int) (item(cell.secondaryItemId).optLong("cost") * percent / 100));
				clearSecondary(cell);
			}
		} else if (code.equals("clearfc") || code.equals("clearcc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				clearSecondary(cell);
			}
		} else if (code.equals("hfc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null && cell.secondaryItemId > 0) {
				JSONObject drink = item(cell.secondaryItemId);
				addCash(drink.optLong("income"));
				addExperience(drink.optInt("harvestExperience"));
				gainMastery(cell.secondaryItemId, "masteryPointsForHarvestingItem");
				creditQuest(cell.secondaryItemId, 6);
				clearSecondary(cell);
			}
		} else if (code.equals("hcfc")) {
			ServerBoard.Cell stove = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			ServerBoard.Cell counter = serverBoard.cellAt(intField(fields, 6), intField(fields, 7));
			if (stove != null && counter != null && stove.secondaryItemId > 0) {
				JSONObject drink = item(stove.secondaryItemId);
				fillCounter(counter, stove.secondaryItemId, drink.optInt("quantity"));
				addExperience(drink.optInt("harvestExperience"));
				clearSecondary(stove);
				gainMastery(counter.secondaryItemId, "masteryPointsForHarvestingItem");
			}
		} else if (code.equals("sifi")) {
			ServerBoard.Cell counter = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			int itemId = intField(fields, 5);
			int count = storedCount(itemId);
			if (counter != null && count > 0) {
				store(itemId, -count, time);
				fillCounter(counter, itemId, count);
			}
		} else if (code.equals("msc")) {
			ServerBoard.Cell counter = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			int delta = intField(fields, 6);
			if (counter != null && counter.secondaryItemId > 0) {
				// guests paid for what they drank: each unit taken earns the drink's income
				addCash(-(long) delta * item(counter.secondaryItemId).optLong("income"));
				counter.state += delta;
				if (counter.state <= 0) {
					clearSecondary(counter);
				}
			}
		} else if (code.equals("f")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				JSONObject costItem = item(cell.secondaryItemId > 0 ? cell.secondaryItemId : cell.itemId);
				addFavor(-(isDead(cell, time) ? costItem.optInt("restoreFp") : costItem.optInt("completeFp")));
				cell.flags |= CELL_FLAG_FERTILIZED;
				creditQuest(unrotatedId(state.optJSONObject("appConstants").optInt("fertilizerItemId")), 3);
			}
		} else if (code.equals("fa")) {
			JSONObject fertilizeAll = item(state.optJSONObject("appConstants").optInt("fertilizeAllItemId"));
			if (fertilizeAll != null) {
				addFavor(-fertilizeAll.optInt("favorCost"));
			}
			for (ServerBoard.Cell cell : serverBoard.cells) {
				JSONObject matured = item(cell.secondaryItemId > 0 ? cell.secondaryItemId : cell.itemId);
				if ((cell.flags & CELL_FLAG_FERTILIZED) == 0 && matured != null && matured.optInt("maturity") > 0) {
					cell.flags |= CELL_FLAG_FERTILIZED;
				}
			}
		} else if (code.equals("ui")) {
			JSONObject item = item(intField(fields, 3));
			if (item != null) {
				addFavor(-item.optInt("unlockFp"));
				JSONArray unlocked = user().optJSONArray("unlockedItemIds");
				if (unlocked == null) {
					unlocked = new JSONArray();
					put(user(), "unlockedItemIds", unlocked);
				}
				unlocked.put(item.optInt("id"));
			}
		} else if (code.equals("rm")) {
			addToMeter(intField(fields, 3), time);
		} else if (code.equals("bmg")) {
			put(state.optJSONObject("board"), "musicGenre", intField(fields, 3));
		} else if (code.equals("bi")) {
			JSONObject item = item(intField(fields, 3));
			int quantity = intField(fields, 4);
			if (item != null) {
				addCash(-item.optLong("cost") * quantity);
				addFavor(-item.optInt("favorCost") * quantity);
				store(item.optInt("id"), quantity, time);
			}
		} else if (code.equals("bacp")) {
			JSONObject parts = item(intField(fields, 3)).optJSONObject("parts");
			for (Iterator<String> it = parts.keys(); it.hasNext();) {
				String partId = it.next();
				// only the parts missing from storage, as BoardManagerBase.missingParts
				JSONObject stored = storedItems().optJSONObject(String.valueOf(unrotatedId(Integer.parseInt(partId))));
				int quantity = parts.optJSONObject(partId).optInt("quantity") - (stored != null ? stored.optInt("count") : 0);
				if (quantity <= 0) {
					continue;
				}
				addFavor(-item(Integer.parseInt(partId)).optInt("favorCost") * quantity);
				store(Integer.parseInt(partId), quantity, time);
			}
		} else if (code.equals("bc")) {
			ServerBoard.Cell cell = serverBoard.cellAt(intField(fields, 3), intField(fields, 4));
			if (cell != null) {
				JSONObject item = item(cell.itemId);
				JSONObject parts = item(unrotatedId(item)).optJSONObject("parts");
				for (Iterator<String> it = parts.keys(); it.hasNext();) {
					String partId = it.next();
					store(Integer.parseInt(partId), -parts.optJSONObject(partId).optInt("quantity"), time);
				}
				cell.flags &= ~CELL_FLAG_UNDER_CONSTRUCTION;
				cell.startTime = time;
				addExperience(netFinishExperience(item));
				creditQuest(cell.itemId, 15);
			}
		} else if (code.equals("hgt")) {
			int[] tile = serverBoard.groundTile(intField(fields, 3), intField(fields, 4));
			if ((tile[1] & CELL_FLAG_WATERED) != 0) {
				JSONObject constants = state.optJSONObject("appConstants");
				addToUser("karmaAmount", constants.optInt("waterHarvestKarmaBonus"));
				addCash(constants.optInt("waterHarvestCashBonus"));
				addExperience(constants.optInt("waterHarvestExperienceBonus"));
			}
			tile[1] = 0;
		} else if (code.equals("w") || code.equals("wgt")) {
			water(code, fields);
		} else if (code.equals("sq")) {
			JSONObject progress = child(user(), "questProgressMap");
			String questId = fields[3].trim();
			if (progress.optJSONObject(questId) == null) {
				JSONObject entry = new JSONObject();
				put(entry, "startTime", time);
				put(entry, "progress", new JSONObject());
				put(progress, questId, entry);
			}
		} else if (code.equals("qa")) {
			creditQuest(intField(fields, 4), intField(fields, 3));
		} else if (code.equals("dbce")) {
			creditQuest(0, intField(fields, 4) == 2 ? 9 : 7);
		} else if (code.equals("fq")) {
			finishQuest(fields[3].trim(), time);
		} else if (code.equals("fqpwf")) {
			finishQuestPart(fields[3].trim(), fields[4].trim());
		} else if (code.equals("user")) {
			StringBuilder value = new StringBuilder(fields.length > 4 ? fields[4] : "");
			for (int k = 5; k < fields.length; k++) {
				value.append(',').append(fields[k]);
			}
			setUserValue(fields[3].trim(), value.toString());
		}
	}

	private void setUserValue(String setting, String value) {
		JSONObject target = user();
		String key = setting;
		int dot = setting.indexOf('.');
		if (dot > 0) {
			target = child(user(), setting.substring(0, dot));
			key = setting.substring(dot + 1);
		}
		if (key.startsWith("is") && (value.equals("1") || value.equals("0"))) {
			put(target, key, value.equals("1"));
			return;
		}
		try {
			put(target, key, Integer.parseInt(value));
		} catch (NumberFormatException e) {
			put(target, key, value);
		}
	}

	//
	// Cells
	//

	static int stageCount(JSONObject item) {
		JSONArray stages = item != null ? item.optJSONArray("preparationStages") : null;
		return stages != null ? stages.length() : 0;
	}

	static int preStageCount(JSONObject item) {
		JSONArray stages = item != null ? item.optJSONArray("preparationStages") : null;
		int count = 0;
		for (int k = 0; stages != null && k < stages.length(); k++) {
			if (!stages.optJSONObject(k).optBoolean("postPreparation")) {
				count++;
			}
		}
		return count;
	}

	static boolean isConstructable(JSONObject item) {
		JSONObject parts = item.optJSONObject("parts");
		return parts != null && parts.length() > 0;
	}

	static int addToWorldExperience(JSONObject item) {
		int stages = stageCount(item);
		if (stages > 0) {
			return (int) Math.floor(item.optInt("experience") / (stages + 1.0));
		}
		return isConstructable(item) ? 0 : item.optInt("experience");
	}

	static int netFinishExperience(JSONObject item) {
		int stages = stageCount(item);
		if (stages > 0) {
			return item.optInt("experience") - stages * addToWorldExperience(item);
		}
		return item.optInt("experience");
	}

	private boolean isDead(ServerBoard.Cell cell, int time) {
		if (level() <= 1 || (cell.flags & CELL_FLAG_FERTILIZED) != 0) {
			return false;
		}
		if (cell.secondaryItemId > 0) {
			int lifespan = item(cell.secondaryItemId).optInt("lifespan");
			return cell.startTime != 0 && lifespan > 0 && time >= cell.startTime + lifespan;
		}
		int lifespan = item(cell.itemId).optInt("lifespan");
		return lifespan > 0 && cell.startTime > 0 && time >= cell.startTime + lifespan;
	}

	private void startContract(ServerBoard.Cell cell, JSONObject drink, int time) {
		addCash(-drink.optLong("cost"));
		addFavor(-drink.optInt("favorCost"));
		cell.secondaryItemId = drink.optInt("id");
		cell.state = 0;
		cell.startTime = 0;
		int stages = stageCount(drink);
		int experience = (stages == 0) ? drink.optInt("experience") : 0;
		boolean easy = (item(cell.itemId).optInt("flags") & (1 << 9)) != 0;
		if (stages == 0) {
			gainMastery(drink.optInt("id"), "masteryPointsForPlantingItem");
		}
		if (easy && stages > 0) {
			cell.state = stages;
			cell.startTime = time;
			experience = drink.optInt("experience");
			gainMastery(drink.optInt("id"), "masteryPointsForPlantingItem");
		} else if (preStageCount(drink) <= 0) {
			cell.startTime = time;
		}
		addExperience(experience);
		creditQuest(drink.optInt("id"), 4);
	}

	private void prepare(ServerBoard.Cell cell, int time) {
		JSONObject item = item(cell.itemId);
		cell.state++;
		if (cell.state >= stageCount(item)) {
			cell.flags &= ~CELL_FLAG_IN_PREPARATION;
			cell.state = 0;
			if (isConstructable(item)) {
				cell.flags |= CELL_FLAG_UNDER_CONSTRUCTION;
			} else {
				cell.startTime = time;
				addExperience(netFinishExperience(item));
			}
		} else {
			addExperience(addToWorldExperience(item));
		}
		gainMastery(cell.itemId, "masteryPointsForPlantingItem");
	}

	private void harvest(ServerBoard.Cell cell, int time) {
		JSONObject item = item(cell.itemId);
		JSONObject constants = state.optJSONObject("appConstants");
		if ((cell.flags & CELL_FLAG_WATERED) != 0) {
			addToUser("karmaAmount", constants.optInt("waterHarvestKarmaBonus"));
			addCash(constants.optInt("waterHarvestCashBonus"));
			addExperience(constants.optInt("waterHarvestExperienceBonus"));
		}
		addCash(item.optLong("income"));
		addExperience(item.optInt("harvestExperience"));
		gainMastery(cell.itemId, "masteryPointsForHarvestingItem");
		creditQuest(cell.itemId, 1);
		if (item.optInt("harvestedItemId") > 0) {
			cell.itemId = item.optInt("harvestedItemId");
		}
		cell.flags &= 0x400;
		cell.startTime = item.optInt("maturity") > 0 ? time : 0;
	}

	private static void clearSecondary(ServerBoard.Cell cell) {
		cell.secondaryItemId = 0;
		cell.state = 0;
		cell.startTime = 0;
		cell.flags = 0;
	}

	private static void fillCounter(ServerBoard.Cell counter, int drinkId, int quantity) {
		if (counter.secondaryItemId <= 0) {
			counter.secondaryItemId = drinkId;
		}
		counter.state += quantity;
	}

	/** A visitor's watering on a friend's board: the friend's cell or tile, then the visitor's bonus. */
	private void water(String code, String[] fields) {
		String profileId = fields[code.equals("w") ? 6 : 5].trim();
		JSONObject profile = state.optJSONObject("profiles") != null ? state.optJSONObject("profiles").optJSONObject(profileId) : null;
		if (profile != null) {
			ServerBoard friendBoard = new ServerBoard(profile.optJSONObject("board"), now());
			if (code.equals("w")) {
				ServerBoard.Cell cell = friendBoard.cellAt(intField(fields, 3), intField(fields, 4));
				if (cell != null) {
					cell.flags |= CELL_FLAG_WATERED;
				}
			} else {
				friendBoard.groundTile(intField(fields, 3), intField(fields, 4))[1] |= CELL_FLAG_WATERED;
			}
			friendBoard.write();
			JSONObject info = profile.optJSONObject("profileInfo");
			put(info, "water", Math.max(info.optInt("water") - 1, 0));
		}
		JSONObject constants = state.optJSONObject("appConstants");
		addToUser("totalWaterings", 1);
		addCash(constants.optLong("waterActionCashBonus"));
		addExperience(constants.optInt("waterActionExpBonus"));
		addToUser("karmaAmount", constants.optInt("waterActionKarmaBonus"));
		creditQuest(0, 2);
	}

	//
	// DJ meter: the same quantized periods as UserInfo.readMeter, with the coins of
	// GameController.awardCoinsForTicks
	//

	/** The DJ set that plays: the last DJ set cell on the board, as Board.currentDjCell finds it. */
	private JSONObject currentDjSet() {
		JSONObject djSets = state.optJSONObject("djSets");
		JSONObject djSet = null;
		for (ServerBoard.Cell cell : board().cells) {
			JSONObject found = djSets != null ? djSets.optJSONObject(String.valueOf(unrotatedId(cell.itemId))) : null;
			if (found != null) {
				djSet = found;
			}
		}
		return djSet;
	}

	/** {meter, checkpoint, ticks} at the time, the meter charged for whole periods only. */
	private int[] readMeter(JSONObject djSet, int time) {
		int meterLeft = user().optInt("meterLeft");
		int checkpoint = user().optInt("meterLastCheckpoint");
		int period = djSet.optInt("meterPeriod");
		int rate = djSet.optInt("meterConsumptionRate");
		if (period == 0 || checkpoint == 0 || time <= checkpoint) {
			return new int[] { meterLeft, time, 0 };
		}
		int seconds = time - checkpoint;
		int remaining = seconds % period;
		int periods = (seconds - remaining) / period;
		int expirationTimeMax = (int) ((float) meterLeft * period / rate);
		int ticks = Math.min(expirationTimeMax / period, periods);
		int meter = Math.max(meterLeft - periods * rate, 0);
		return new int[] { meter, meter == 0 ? time : time - remaining, ticks };
	}

	/** Runs the meter up to the time and pays the DJ set's coins for the periods that passed. */
	void meterTick(int time) {
		JSONObject djSet = currentDjSet();
		if (djSet == null) {
			return;
		}
		int[] meter = readMeter(djSet, time);
		put(user(), "meterLeft", meter[0]);
		put(user(), "meterLastCheckpoint", meter[1]);
		addCash((long) meter[2] * djSet.optInt("earningPerPeriod"));
	}

	private void addToMeter(int value, int time) {
		int maxMeter = user().optInt("maxMeter");
		JSONObject djSet = currentDjSet();
		int meterLeft = user().optInt("meterLeft");
		int newMeter;
		int checkpoint;
		if (djSet == null) {
			newMeter = Math.min(meterLeft + value, maxMeter);
			checkpoint = time;
		} else {
			int[] quantized = readMeter(djSet, time);
			float smooth = meterLeft;
			int lastCheckpoint = user().optInt("meterLastCheckpoint");
			int period = djSet.optInt("meterPeriod");
			if (period != 0 && lastCheckpoint != 0 && time > lastCheckpoint) {
				smooth = Math.max(meterLeft - ((float) (time - lastCheckpoint) / period) * djSet.optInt("meterConsumptionRate"), 0.0f);
			}
			if (value + smooth > maxMeter) {
				newMeter = maxMeter;
				checkpoint = time;
			} else {
				newMeter = Math.max(quantized[0] + value, 0);
				checkpoint = quantized[1];
			}
		}
		put(user(), "meterLeft", newMeter);
		put(user(), "meterLastCheckpoint", checkpoint);
	}

	//
	// Item mastery: the ranks UserInfo.gainMastery keeps, with their rewards
	//

	private void gainMastery(int itemId, String pointsKey) {
		JSONObject masteries = state.optJSONObject("itemMastery");
		JSONArray ranks = masteries != null ? masteries.optJSONArray(String.valueOf(itemId)) : null;
		if (ranks == null || level() < state.optJSONObject("appConstants").optInt("minimumLevelForItemMastery")) {
			return;
		}
		JSONObject mastery = child(child(state, "userItemMastery"), String.valueOf(itemId));
		put(mastery, "type", "UserItemMastery");
		put(mastery, "itemId", itemId);
		int rank = mastery.optInt("masteryLevel");
		int progress = mastery.optInt("masteryProgress") + state.optJSONObject("appConstants").optInt(pointsKey);
		put(mastery, "masteryProgress", progress);
		if (rank >= 0 && rank < ranks.length() && progress >= ranks.optJSONObject(rank).optInt("masteryThreshold")) {
			JSONObject next = ranks.optJSONObject(rank);
			addCash(next.optLong("rewardCash"));
			addExperience(next.optInt("rewardExperience"));
			if (next.optInt("rewardItemId") > 0) {
				store(next.optInt("rewardItemId"), 1, now());
			}
			addFavor(next.optInt("rewardFavorPoints"));
			put(mastery, "masteryLevel", rank + 1);
			put(mastery, "masteryProgress", 0);
		}
	}

	//
	// Quests: the progress UserInfo.gainQuestMasteryForItemId keeps, mirrored here
	//

	private List<JSONObject> currentQuests() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject quests = state.optJSONObject("quests");
		int level = level();
		if (quests == null || level < state.optJSONObject("appConstants").optInt("minimumLevelForQuestMastery")) {
			return result;
		}
		JSONObject completed = child(user(), "completedQuestIdMap");
		for (Iterator<String> it = quests.keys(); it.hasNext();) {
			String id = it.next();
			JSONObject quest = quests.optJSONObject(id);
			int parentId = quest.optInt("parentId");
			if (!completed.has(id) && (parentId < 1 || completed.has(String.valueOf(parentId)))
					&& level >= quest.optInt("minLevel")) {
				result.add(quest);
			}
		}
		Collections.sort(result, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject serverBoard) {
				return serverBoard.optInt("displayOrder") - a.optInt("displayOrder");
			}
		});
		return result;
	}

	private JSONObject questProgress(String questId) {
		JSONObject entry = child(child(user(), "questProgressMap"), questId);
		return child(entry, "progress");
	}

	/** One step on the first part of the current quests that matches and still needs it. */
	void creditQuest(int itemId, int questType) {
		for (JSONObject quest : currentQuests()) {
			JSONObject parts = quest.optJSONObject("parts");
			for (Iterator<String> it = parts != null ? parts.keys() : Collections.<String>emptyIterator(); it.hasNext();) {
				JSONObject part = parts.optJSONObject(it.next());
				if (part.optInt("questType") == questType && (part.optInt("itemId") <= 0 || part.optInt("itemId") == itemId)) {
					JSONObject progress = questProgress(String.valueOf(quest.optInt("id")));
					String partId = String.valueOf(part.optInt("partId"));
					int done = progress.optInt(partId);
					if (done < part.optInt("threshold")) {
						put(progress, partId, done + 1);
						finishQuestIfReady(quest, now());
						return;
					}
				}
			}
		}
	}

	/** A quest whose parts all reached their thresholds is finished at once, as UserInfo.gainQuestMasteryForItemId does. */
	private void finishQuestIfReady(JSONObject quest, int time) {
		String questId = String.valueOf(quest.optInt("id"));
		JSONObject parts = quest.optJSONObject("parts");
		JSONObject progress = questProgress(questId);
		for (Iterator<String> it = parts != null ? parts.keys() : Collections.<String>emptyIterator(); it.hasNext();) {
			JSONObject part = parts.optJSONObject(it.next());
			if (progress.optInt(String.valueOf(part.optInt("partId"))) < part.optInt("threshold")) {
				return;
			}
		}
		finishQuest(questId, time);
	}

	private void finishQuest(String questId, int time) {
		JSONObject quest = state.optJSONObject("quests").optJSONObject(questId);
		if (quest == null) {
			return;
		}
		JSONObject progressMap = child(user(), "questProgressMap");
		JSONObject entry = progressMap.optJSONObject(questId);
		int startTime = entry != null ? entry.optInt("startTime") : 0;
		int bonusCash = 0;
		if (quest.optInt("bonusLifespan") > 0 && startTime > 0 && time <= startTime + quest.optInt("bonusLifespan")) {
			bonusCash = quest.optInt("bonusCash");
		}
		addCash(quest.optInt("rewardCash") + bonusCash);
		addExperience(quest.optInt("rewardExperience"));
		addFavor(quest.optInt("rewardFavorPoints"));
		if (quest.optInt("rewardItemId") > 0) {
			store(quest.optInt("rewardItemId"), 1, time);
		}
		put(child(user(), "completedQuestIdMap"), questId, "1");
		progressMap.remove(questId);
	}

	private void finishQuestPart(String questId, String partId) {
		JSONObject quest = state.optJSONObject("quests").optJSONObject(questId);
		JSONObject part = quest != null ? quest.optJSONObject("parts").optJSONObject(partId) : null;
		if (part == null) {
			return;
		}
		JSONObject progress = questProgress(questId);
		int done = progress.optInt(partId);
		int threshold = part.optInt("threshold");
		int cost = (int) Math.ceil(part.optInt("totalFpCost") * (1.0f - (float) done / (float) threshold));
		addFavor(-cost);
		addToUser("totalSpentFavorPoints", cost);
		put(progress, partId, threshold);
		finishQuestIfReady(quest, now());
	}
}
