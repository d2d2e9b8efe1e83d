/*
 * Represents recorded changes as objects that each render themselves as one comma-separated line.
 * The abstract base holds the version and time that every kind shares. Each nested subclass adds
 * its own public fields and builds the line with String.format: the shared pair first, then a
 * short code naming the kind, then its fields. No constructor takes arguments, so the fields are
 * set directly before csv() is called, and nothing is checked or escaped on the way out. In
 * several kinds the format string orders fields differently from their declarations, so the format
 * string alone defines the layout.
 */
package com.belratix.dolphin.model;

/**
 * Each subclass repeats the version,time prefix in its own format string, so a change to that
 * prefix has to be made in every csv() below.
 */
public abstract class ChangeEvent {

	/**
	 * Leads every line; like time it is a plain int written in decimal with no padding or
	 * grouping.
	 */
	public int version;
	public int time;

	// One CSV line: version, time, change code, then the change's own fields
	public abstract String csv();

	/**
	 * With version 3, time 120 and delta 5, csv() gives 3,120,rm,5; a negative delta keeps its
	 * minus sign, as in 3,120,rm,-5.
	 */
	public static class RefillMeter extends ChangeEvent {

		public int delta;

		public String csv() {
			return String.format("%d,%d,rm,%d", version, time, delta);
		}

	}

	public static class StartQuest extends ChangeEvent {

		public int questId;

		public String csv() {
			return String.format("%d,%d,sq,%d", version, time, questId);
		}

	}

	public static class DoMission extends ChangeEvent {

		public int areaId;
		public int missionId;

		public String csv() {
			return String.format("%d,%d,dmc,%d,%d", version, time, areaId, missionId);
		}

	}

	/**
	 * Has no fields of its own, so its line is only the shared pair and the code, e.g. 3,120,usce;
	 * the same holds for the other field-less kinds below.
	 */
	public static class UnlockSlot extends ChangeEvent {

		public String csv() {
			return String.format("%d,%d,usce", version, time);
		}

	}

	public static class ModifyStateCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;
		public int delta;

		public String csv() {
			// Writes x and z before the item and its signed delta, in declaration order:
			// 3,120,msc,4,7,55,-2.
			return String.format("%d,%d,msc,%d,%d,%d,%d", version, time, x, z, itemId, delta);
		}

	}

	public static class UseEnergyItem extends ChangeEvent {

		public int itemId;

		public String csv() {
			return String.format("%d,%d,uei,%d", version, time, itemId);
		}

	}

	public static class BoardMusicGenre extends ChangeEvent {

		public int musicGenre;

		public String csv() {
			return String.format("%d,%d,bmg,%d", version, time, musicGenre);
		}

	}

	public static class AddCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,a,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class QuestAction extends ChangeEvent {

		public int questType;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,qa,%d,%d", version, time, questType, itemId);
		}

	}

	public static class GatherAllWateredBuildings extends ChangeEvent {

		public String csv() {
			return String.format("%d,%d,gawb", version, time);
		}

	}

	public static class GatherAllAnimalsTrees extends ChangeEvent {

		public String csv() {
			return String.format("%d,%d,gaat", version, time);
		}

	}

	public static class FertilizeCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,f,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class HarvestCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,h,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class ReplaceGround extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,rg,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class ReplaceWallx extends ChangeEvent {

		public int x;
		public int itemId;

		public String csv() {
			// Shares the rw code with ReplaceWallz; the literal x that follows tells the two
			// apart, so a reader of the line needs that fourth field to know which axis the next
			// number is on, e.g. 2,50,rw,x,4,900.
			return String.format("%d,%d,rw,x,%d,%d", version, time, x, itemId);
		}

	}

	public static class ReplaceWallz extends ChangeEvent {

		public int z;
		public int itemId;

		public String csv() {
			// Same layout as ReplaceWallx with z in place of x: 2,50,rw,z,4,900.
			return String.format("%d,%d,rw,z,%d,%d", version, time, z, itemId);
		}

	}

	public static class WaterCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;
		public String profileId;

		public String csv() {
			// profileId goes in verbatim through %s: a null prints as the text null, and a comma
			// inside it would read as an extra field.
			return String.format("%d,%d,w,%d,%d,%d,%s", version, time, x, z, itemId, profileId);
		}

	}

	public static class MoveCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;
		public int newX;
		public int newZ;
		public int newItemId;

		public String csv() {
			// Old position and item come first, then the new ones: moving item 10 at 1,2 to 3,4 as
			// item 11 gives ...,m,1,2,10,3,4,11.
			return String.format("%d,%d,m,%d,%d,%d,%d,%d,%d", version, time, x, z, itemId, newX, newZ, newItemId);
		}

	}

	public static class UpdateCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;
		public int newItemId;

		public String csv() {
			return String.format("%d,%d,u,%d,%d,%d,%d", version, time, x, z, itemId, newItemId);
		}

	}

	public static class SellCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,s,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class PrepareCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,pc,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class PrepareContractCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,pfc,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class StartContractCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;
		public int secondaryItemId;

		public String csv() {
			// secondaryItemId is the last of four values after the sfc code.
			return String.format("%d,%d,sfc,%d,%d,%d,%d", version, time, x, z, itemId, secondaryItemId);
		}

	}

	public static class CancelContractCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,cfc,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class FinishQuestPartWithFp extends ChangeEvent {

		public int questId;
		public int questPartId;

		public String csv() {
			return String.format("%d,%d,fqpwf,%d,%d", version, time, questId, questPartId);
		}

	}

	public static class FinishQuest extends ChangeEvent {

		public int questId;

		public String csv() {
			return String.format("%d,%d,fq,%d", version, time, questId);
		}

	}

	public static class HarvestRestaurantContractCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;
		public int counterX;
		public int counterZ;

		public String csv() {
			// counterX and counterZ follow the cell's own coordinates and item, giving five values
			// after the hcfc code.
			return String.format("%d,%d,hcfc,%d,%d,%d,%d,%d", version, time, x, z, itemId, counterX, counterZ);
		}

	}

	public static class HarvestContractCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,hfc,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class ClearContractCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,clearfc,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	/**
	 * Empties a counter of the drinks left on it.
	 */
	public static class ClearCounterCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,clearcc,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class UnlockItem extends ChangeEvent {

		public int itemId;

		public String csv() {
			return String.format("%d,%d,ui,%d", version, time, itemId);
		}

	}

	public static class BuyMissingEquipments extends ChangeEvent {

		public int missionId;

		public String csv() {
			return String.format("%d,%d,bme,%d", version, time, missionId);
		}

	}

	public static class SellWallDecoration extends ChangeEvent {

		public int wallType;
		public int x;

		public String csv() {
			// Writes x before wallType, the reverse of the declaration order; with wallType 1 and
			// x 6 the line ends swd,6,1.
			return String.format("%d,%d,swd,%d,%d", version, time, x, wallType);
		}

	}

	public static class BankBalance extends ChangeEvent {

		public long amount;

		public String csv() {
			// amount is a long, which %d accepts, so balances beyond the int range print in full.
			return String.format("%d,%d,bbce,%d", version, time, amount);
		}

	}

	public static class BuyItem extends ChangeEvent {

		public int itemId;
		public int quantity;

		public String csv() {
			return String.format("%d,%d,bi,%d,%d", version, time, itemId, quantity);
		}

	}

	public static class BuyAllConstructableParts extends ChangeEvent {

		public int itemId;

		public String csv() {
			return String.format("%d,%d,bacp,%d", version, time, itemId);
		}

	}

	public static class DisplayBoard extends ChangeEvent {

		public String boardOwnerProfileId;
		public int boardType;

		public String csv() {
			// The owner id is inserted verbatim through %s, ahead of boardType, so the same null
			// and comma behaviour as in WaterCell applies.
			return String.format("%d,%d,dbce,%s,%d", version, time, boardOwnerProfileId, boardType);
		}

	}

	public static class UserInfo extends ChangeEvent {

		public String setting;
		public String value;

		public String csv() {
			// Both setting and value are strings written verbatim; an empty value still leaves its
			// field, so the line then ends with a comma.
			return String.format("%d,%d,user,%s,%s", version, time, setting, value);
		}

	}

	public static class HospitalRestore extends ChangeEvent {

		public long cost;

		public String csv() {
			// cost is a long, written like BankBalance's amount.
			return String.format("%d,%d,hrce,%d", version, time, cost);
		}

	}

	public static class BuyAnimal extends ChangeEvent {

		public int itemId;
		public boolean withFavor;

		public String csv() {
			// %d rejects a boolean, so withFavor is mapped to 1 or 0 first; item 7 bought with
			// favor ends in ba,7,1.
			return String.format("%d,%d,ba,%d,%d", version, time, itemId, (withFavor) ? 1 : 0);
		}

	}

	public static class CollectAnimal extends ChangeEvent {

		public int slot;

		public String csv() {
			return String.format("%d,%d,ca,%d", version, time, slot);
		}

	}

	public static class FeedAnimal extends ChangeEvent {

		public int itemId;

		public String csv() {
			return String.format("%d,%d,fac,%d", version, time, itemId);
		}

	}

	public static class BreedAnimal extends ChangeEvent {

		public int itemId;
		public int slot;

		public String csv() {
			return String.format("%d,%d,bac,%d,%d", version, time, itemId, slot);
		}

	}

	public static class ClearAnimal extends ChangeEvent {

		public int slot;

		public String csv() {
			return String.format("%d,%d,cac,%d", version, time, slot);
		}

	}

	public static class FertilizeAnimal extends ChangeEvent {

		public int slot;

		public String csv() {
			return String.format("%d,%d,fan,%d", version, time, slot);
		}

	}

	public static class FertilizeAll extends ChangeEvent {

		public String csv() {
			// Field-less like UnlockSlot; its code fa differs from fan, used by FertilizeAnimal,
			// by one letter only.
			return String.format("%d,%d,fa", version, time);
		}

	}

	public static class UnstoreCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,ust,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class StoreCell extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,st,%d,%d,%d", version, time, x, z, itemId);
		}

	}

	public static class StoreWallDecoration extends ChangeEvent {

		public int wallType;
		public int x;

		public String csv() {
			// Same reversed order as SellWallDecoration: x first, then wallType.
			return String.format("%d,%d,stw,%d,%d", version, time, x, wallType);
		}

	}
	
	public static class RedeemEnsemble extends ChangeEvent {
		
		public int ensembleId;
		
		public String csv() {
			return String.format("%d,%d,rec,%d", version, time, ensembleId);
		}
	}

	public static class ServeItemFromInventory extends ChangeEvent {

		public int x;
		public int z;
		public int itemId;

		public String csv() {
			return String.format("%d,%d,sifi,%d,%d,%d", version, time, x, z, itemId);
		}

	}
	
	public static class WaterGroundTile extends ChangeEvent {
		
		public int x;
		public int z;
		public String profileId;
		
		public String csv() {
			// Unlike WaterCell there is no item here; profileId is written verbatim after the
			// coordinates.
			return String.format("%d,%d,wgt,%d,%d,%s", version, time, x, z, profileId);
		}
		
	}
	
	public static class HarvestGroundTile extends ChangeEvent {
		
		public int x;
		public int z;
		
		public String csv() {
			// Only the coordinates follow the hgt code.
			return String.format("%d,%d,hgt,%d,%d", version, time, x, z);
		}
		
	}	
	
	public static class BuildConstructable extends ChangeEvent {
		
		public int itemId;
		public int x;
		public int z;
		
		public String csv() {
			// Writes x, z, then itemId, though itemId is declared first; item 20 at 5,6 gives
			// ...,bc,5,6,20.
			return String.format("%d,%d,bc,%d,%d,%d", version, time, x, z, itemId);
		}
		
	}
}
