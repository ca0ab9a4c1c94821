/*
 * Keeps a local SQLite copy of a user's currency balances and goods inventory in two tables, which
 * the nested helper creates under database version 9. setBalances and setInventory reconcile a
 * whole snapshot map against the stored rows inside one transaction, and processAccountAdjustment
 * applies a single signed change. processAccountAdjustment and the per-item branches of both sync
 * methods go through adjustBalance or adjustGoodQuantity, which read the current value, add a
 * delta and update or insert the row. The read methods turn a missing row into an absent map entry
 * or a zero.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.HashMap;
import java.util.Map;

class UserAccountDataHome extends DataHome implements LocalStorageConstants
{
	private static final String LOG_TAG = UserAccountDataHome.class.getSimpleName();

	public UserAccountDataHome(Context context) 
	{
		super();
		// Only the helper is created here; the mDatabase handle that the other methods use is not
		// assigned in this class.
		mDatabaseHelper = new UserAccountDbHelper(context);
	}
	
	public boolean setBalances(Map<String, Long> balances)
	{
		// Everything below runs in one transaction, so the delete-and-reinsert path is committed
		// as a whole; the transactions that adjustBalance opens are nested in this one and commit
		// only when this outer one ends.
		mDatabase.beginTransaction();
		try
		{
			Map<String, Long> currentBalances = getBalances();
			
			// A size change or a different set of currencies means currencies were added, removed
			// or replaced, so the table is rebuilt from the map; otherwise each currency already
			// exists locally.
			if (currentBalances.size() != balances.size() || !currentBalances.keySet().equals(balances.keySet())) // Assumption: can't ever compare to a null map
			{
				// Rebuild path: every existing row is removed and one row per map entry is
				// inserted; e.g. stored {gold, gems} and new {gold, coins} have equal sizes but
				// different keys, so all rows are replaced.
				mDatabase.delete("account_balances", null, null);
				for (String currencyIdentifier : balances.keySet())
				{
					ContentValues cv = new ContentValues();
					cv.put("currency_identifier", currencyIdentifier);
					cv.put("amount", balances.get(currencyIdentifier));
					mDatabase.insert("account_balances", null, cv);
				}			
			}
			else
			{
				// Same number of entries: adjust the differing currencies individually instead of
				// deleting and reinserting everything
				for (String currencyIdentifier : balances.keySet())
				{
					// The key sets match on this path, so each get finds a value; e.g. stored 100
					// and new 250 makes adjustBalance add +150 and store 250.
					if (currentBalances.get(currencyIdentifier).intValue() != balances.get(currencyIdentifier).intValue())
					{
						// Balances didn't match: sync the individual currency
						adjustBalance(currencyIdentifier, balances.get(currencyIdentifier).longValue() - currentBalances.get(currencyIdentifier).longValue());
					}
				}	
			}

			// Reached only when no exception escaped; endTransaction in the finally block then
			// commits, and the method returns true.
			mDatabase.setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync balances with local database", e);
		}
		finally
		{
			mDatabase.endTransaction();
		}
		// Reached only after an exception, and endTransaction has then rolled back everything done
		// in this call.
		return false;
	}
	
	public boolean setInventory(Map<String, Integer> inventory)
	{
		mDatabase.beginTransaction();
		try
		{
			Map<String, Integer> currentInventory = getInventory();
			
			
			// Unlike balances, inventory rows are never deleted: new goods are inserted, known
			// goods are adjusted, and known goods missing from the map are set to zero below.
			for (String goodIdentifier : inventory.keySet())
			{
				// If we don't have it, add it
				if (currentInventory.get(goodIdentifier) == null)
				{
					ContentValues cv = new ContentValues();
					cv.put("good_identifier", goodIdentifier);
					cv.put("quantity", inventory.get(goodIdentifier));
					mDatabase.insert("account_inventory", null, cv);
				}
				else // Otherwise, just adjust it
				{
					adjustGoodQuantity(goodIdentifier, inventory.get(goodIdentifier).intValue() - currentInventory.get(goodIdentifier).intValue());
					// Removing matched goods leaves currentInventory holding only goods that the
					// new map lacks, and the next loop zeroes those; e.g. stored {sword:3,
					// shield:1} and new {sword:5} adjusts sword by +2 and then shield by -1 to 0.
					currentInventory.remove(goodIdentifier);
				}
			}
			
			// If any items remain in currentInventory go ahead and list them as zero quantity
			for (String goodIdentifier : currentInventory.keySet()) 
			{
				adjustGoodQuantity(goodIdentifier, -currentInventory.get(goodIdentifier).intValue());
			}
			
			mDatabase.setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not sync inventory with local database", e);
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return false;
	}
	
	public Map<String, Long> getBalances()
	{
		Map<String, Long> balances = new HashMap<String, Long>(10);
		// Returns an empty map when the table has no rows; the cursor is closed in finally even if
		// reading a column throws.
		final Cursor c = mDatabase.query("account_balances", null, null, null, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				String currencyIdentifier = c.getString(c.getColumnIndex("currency_identifier"));
				long amount = c.getLong(c.getColumnIndex("amount"));				
				balances.put(currencyIdentifier, amount);
			}
		}
		finally
		{
			c.close();
		}
		return balances;
	}
	
	public Map<String, Integer> getInventory()
	{
		Map<String, Integer> inventory = new HashMap<String, Integer>();
		final Cursor c = mDatabase.query("account_inventory", null, null, null, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				String goodIdentifier = c.getString(c.getColumnIndex("good_identifier"));
				int quantity = c.getInt(c.getColumnIndex("quantity"));				
				inventory.put(goodIdentifier, quantity);
			}
		}
		finally
		{
			c.close();
		}
		return inventory;
	}
	
	/**
	 * Routes by kind: currency types go to adjustBalance with the signed amount, and good types go
	 * to adjustGoodQuantity with that amount narrowed to int; e.g. REMOVE_GOOD with amount 2
	 * becomes a delta of -2.
	 */
	public boolean processAccountAdjustment(AccountAdjustmentRecord adjustment)
	{
		return adjustment.isCurrencyAdjustment()
				? adjustBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus())
				: adjustGoodQuantity(adjustment.getCode(), (int)adjustment.getAmountPlusOrMinus());
	}
	
	/**
	 * Reads then writes in separate statements; a currency with no row reads as 0 and a new row
	 * is inserted for it.
	 */
	private boolean adjustBalance(String currencyIdentifier, long delta)
	{
		// The new value is computed from the current row before the transaction starts; e.g. a
		// stored 100 with delta -30 writes 70.
		final long newAmount = getBalance(currencyIdentifier) + delta;
		boolean success = true;
		mDatabase.beginTransaction();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("amount", newAmount);
			String where = "currency_identifier = ?";
			// update returns the number of rows changed; 0 means no row matched, so the identifier
			// is added to the same values and a row is inserted.
			if (mDatabase.update("account_balances", cv, where, new String[]{currencyIdentifier}) == 0)
			{
				cv.put("currency_identifier", currencyIdentifier);
				mDatabase.insert("account_balances", null, cv);
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update balance in local db", e);
			success = false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return success;
	}
	
	/**
	 * Same read-then-update pattern as adjustBalance; a missing good gets a new row.
	 */
	private boolean adjustGoodQuantity(String goodIdentifier, int delta)
	{
		final long newQuantity = getGoodQuantity(goodIdentifier) + delta;
		boolean success = true;
		mDatabase.beginTransaction();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("quantity", newQuantity);
			String where = "good_identifier = ?";
			if (mDatabase.update("account_inventory", cv, where, new String[]{goodIdentifier}) == 0)
			{
				cv.put("good_identifier", goodIdentifier);
				mDatabase.insert("account_inventory", null, cv);
			}
			mDatabase.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db", e);
			success = false;
		}
		finally
		{
			mDatabase.endTransaction();
		}
		return success;
	}
	
	/**
	 * Only the first matching row is read, and 0 is returned when none exists.
	 */
	private long getBalance(String currencyIdentifier)
	{
		long balance = 0;
		String where = "currency_identifier = ?";
		final Cursor c = mDatabase.query("account_balances", null, where, new String[]{currencyIdentifier}, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				balance = c.getLong(c.getColumnIndex("amount"));
			}
		}
		finally
		{
			c.close();
		}
		return balance;
	}

	private int getGoodQuantity(String goodIdentifier)
	{
		int quantity = 0;
		String where = "good_identifier = ?";
		final Cursor c = mDatabase.query("account_inventory", null, where, new String[]{goodIdentifier}, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				quantity = c.getInt(c.getColumnIndex("quantity"));
			}
		}
		finally
		{
			c.close();
		}
		return quantity;
	}
	
	private static String getCreateBalancesTableStatement()
	{
		return new StringBuilder()
			.append("CREATE TABLE ").append("account_balances").append("(")
			.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("currency_identifier").append(" TEXT, ")
			.append("amount").append(" NUMERIC")
			.append(")")
			.toString();
	}
	
	private static String getCreateInventoryTableStatement()
	{
		return new StringBuilder()
			.append("CREATE TABLE ").append("account_inventory").append("(")
			.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("good_identifier").append(" TEXT, ")
			.append("quantity").append(" NUMERIC")
			.append(")")
			.toString();
	}

	private static class UserAccountDbHelper extends SQLiteOpenHelper
	{			
	    public UserAccountDbHelper(Context context)
		{
			// Uses the database file account.db at schema version 9; SQLiteOpenHelper calls
			// onCreate for a new file and onUpgrade when the stored version is lower.
			super(context, "account.db", null, 9);
		}
	
	    @Override
	    public void onCreate(SQLiteDatabase db)
	    {
			// Runs once, when the file is first created, and builds both tables at the current
			// schema.
			db.execSQL(getCreateBalancesTableStatement());
			db.execSQL(getCreateInventoryTableStatement());
			alterTablesOnCreation(db);
	    }

	    public void alterTablesOnCreation(SQLiteDatabase db)
	    {
	    	
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
	        // Only files older than version 4 are rebuilt, which discards their stored balances
	        // and inventory; files at versions 4 to 8 keep their tables unchanged.
	        if (oldVersion < 4)
	        {
	            /* when upgrading the schema from any version prior
	               * just drop the tables and create the newest version.
	               */
				dropTable(db, "account_balances");
				dropTable(db, "account_inventory");
				db.execSQL(getCreateBalancesTableStatement());
				db.execSQL(getCreateInventoryTableStatement());
	        }
		}
	}
}
