/*
 * Holds a catalog of items, categories and campaigns and builds it from a server JSON response.
 * parseJsonResponse fills each list from its matching JSON array and sorts items by ascending
 * priority. It then clears the item lists of the categories and campaigns and links every item
 * again to the category and campaign whose code matches its own. The incentive and ad filters and
 * item.getCategory therefore depend on that linking having run. The lookup methods scan a list and
 * return the first match or null, while toJsonObject and fromJsonObject round-trip the three lists
 * through JsonSerializingHelper, and the static path builds a Catalog from the lists without
 * linking.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog implements Cloneable, JsonSerializable, JsonSerializingConstants
{
    private static final String LOG_TAG = Catalog.class.getSimpleName();
    
    /**
     * The JSON path fills these lists in place, clearing and refilling the same objects. A list
     * returned by a getter therefore reflects later calls to updateCatalog and clear.
     */
    private List<Item> mItems;
    private List<Campaign> mCampaigns;
    private List<Category> mCategories;

    /**
     * The given lists are kept as they are, not copied, so a later parse or clear empties and
     * refills the caller's lists. Items are not linked to categories or campaigns here.
     */
    public Catalog(List<Category> categories, List<Campaign> campaigns, List<Item> items)
    {
        this.mItems = new ArrayList<Item>();
        this.mCampaigns = new ArrayList<Campaign>();
        this.mCategories = new ArrayList<Category>();
        
        this.mCategories = categories;
        this.mCampaigns = campaigns;
        this.mItems = items;
    }
    
    /**
     * Starts from empty lists so that parseJsonResponse has lists to clear and fill. A null json
     * leaves the catalog empty.
     */
    public Catalog(JSONObject json) {
        this.mItems = new ArrayList<Item>();
        this.mCampaigns = new ArrayList<Campaign>();
        this.mCategories = new ArrayList<Category>();

        this.parseJsonResponse(json);
    }
    
    public Catalog clone()
    {
        Catalog c = null;
        
        try
        {
            c = (Catalog) super.clone();
        } catch (CloneNotSupportedException e)
        {
            // The fallback builds an empty catalog, and its lists are replaced by the views below
            // either way.
            c = new Catalog(null);
        }
        
        // The clone gets read-only views of the lists.
        c.mCampaigns = Collections.unmodifiableList(this.mCampaigns);
        c.mCategories = Collections.unmodifiableList(this.mCategories);
        c.mItems = Collections.unmodifiableList(this.mItems);
        
        // The items, categories and campaigns themselves are shared with this catalog, and its
        // later in-place parses show through the views. Calling clear on the clone throws
        // UnsupportedOperationException.
        return c;
    }
    
    /**
     * Only the sections present in json are replaced. If "categories" is missing, the existing
     * Category objects stay and are linked again to the current items.
     */
    public void updateCatalog(JSONObject json)
    {
        // A missing "items" section likewise keeps the current items, which are then linked to
        // whatever categories and campaigns are now held. An item whose category code no longer
        // matches ends up with a null category.
        this.parseJsonResponse(json);
    }
    
    public void clear()
    {
        // Empties the lists in place, so lists obtained from the getters become empty too.
        // Category and Campaign objects held elsewhere keep their own item lists.
        this.mItems.clear();
        this.mCampaigns.clear();
        this.mCategories.clear();
    }
    
    public List<Item> getItems()
    {
        // Returns the live list, which is in ascending priority order after a JSON parse. Changes
        // made by the caller affect the lookups.
        return this.mItems;
    }
    
    public List<Category> getCategories()
    {
        return this.mCategories;
    }
    
    /*
     * Returns the list of all Campaigns
     */
    public List<Campaign> getCampaigns() {
    	return this.mCampaigns;
    }
    
    /*
     * Returns the items of the incentives category whose code
     * starts with the upgrade incentive prefix
     */
    public List<Item> getUpgradeIncentiveItems() {
    	List<Item> upgradeIncentives = new ArrayList<Item>();
    	// An item appears in this category only if the linking in parseJsonResponse matched its
    	// category code, and the items keep the priority order they were linked in. The result is
    	// a new empty list when the category is absent.
    	Category incentivesCategory = getCategoryByCode("com.meldelix.economy.incentives");
    	if(incentivesCategory != null) { // Check for NPE
	        for (Item item : incentivesCategory.getItems()) {
	            if (item.getCode().startsWith("com.meldelix.economy.incentives.upgrade")) { 
	            	upgradeIncentives.add(item);
	            }
	        }
    	}
        return upgradeIncentives;
    }
    
    /*
     * Returns the items of the incentives category whose code
     * starts with the ad incentive prefix
     */
    public List<Item> getRewardAdItems() {
        
    	// The result is rebuilt on each call, so adding to or removing from it leaves the catalog
    	// untouched.
    	List<Item> rewardAdItems = new ArrayList<Item>();
    	Category incentivesCategory = getCategoryByCode("com.meldelix.economy.incentives");
    	if (incentivesCategory != null) { // Check for NPE
            for (Item item : incentivesCategory.getItems()) {
                if (item.getCode().startsWith("com.meldelix.economy.incentives.ad")) {
                	rewardAdItems.add(item);
                }
            }
    	}        
        return rewardAdItems;    	
    }
    
    /*
     * Looks for all the reward ad items of provider zade for the given slot
     */
    public List<Item> getZadeRewardAdItemsForSlot(String slot) {
        
    	List<Item> result = new ArrayList<Item>();
        List<Item> rewardAdItems;
        
        rewardAdItems = getRewardAdItems();
        
        for (Item item : rewardAdItems)
        {
        	// optString returns an empty string for a missing key, so an item without ad_provider
        	// or ad_slot simply does not match. Both comparisons ignore case, so "ZADE" matches,
        	// and a null slot matches nothing.
        	final String iProvider = item.getXData().optString("ad_provider");
        	final String iSlot = item.getXData().optString("ad_slot");
        	if (iProvider != null && iSlot != null && (iProvider.equalsIgnoreCase("zade") && iSlot.equalsIgnoreCase(slot)))
        	{
        			result.add(item);
        	}
        }
        
        return result;
    }
    
    /*
     * Looks for all the instances of ad type TrialPay
     */
    public List<Item> getTrialPayAdItems()
    {
    	List<Item> result = new ArrayList<Item>();
        List<Item> rewardAdItems;
        rewardAdItems = getRewardAdItems();
        
        for (Item item : rewardAdItems)
        {
        	final String iProvider = item.getXData().optString("ad_provider");
        	// Only the provider is checked, so trial_pay items for every slot are returned.
        	if (iProvider != null && (iProvider.equalsIgnoreCase("trial_pay")))
        	{
        			result.add(item);
        	}
        }
        
        return result;
    }
    
    /**
     * The comparison is exact and case-sensitive, and the first match in list order wins. A null
     * code finds nothing, because equals(null) is false.
     */
    public Category getCategoryByCode(String code)
    {
        Category category = null;
        
        for (Category cat : this.mCategories)
        {
            if (cat.getCode().equals(code))
            {
                category = cat;
                break;
            }
        }
        
        return category;
    }
    
    /**
     * parseJsonResponse calls this once per item, so linking takes about items times campaigns
     * comparisons.
     */
    public Campaign getCampaignByCode(String code) {
        Campaign campaign = null;
        
        for (Campaign camp : this.mCampaigns)
        {
            if (camp.getCode().equals(code))
            {
            	campaign = camp;
                break;
            }
        }
        
        return campaign;

    }
    
    public Item getItemByCode(String code)
    {
        Item i = null;
        
        for (Item item : this.mItems)
        {
            if (item.getCode().equals(code))
            {
                i = item;
                break;
            }
        }

        return i;
    }
    
    /**
     * Several items, such as variants, may share a SKU. This returns the first in list order,
     * which after a parse is the one with the lowest priority value.
     */
    public Item getItemBySku(String sku)
    {
        Item item = null;

        for (Item i : this.mItems)
        {
            if (i.getSku().equals(sku))
            {
                item = i;
                break;
            }
        }
        
        return item;
    }
    
    /**
     * Both SKU and variant code must match exactly.
     */
    public Item getItemBySkuAndVariantCode(String sku, String variantCode)
    {
        Item item = null;

        for (Item i : this.mItems)
        {
            if (i.getSku().equals(sku) && i.getVariantCode().equals(variantCode))
            {
                item = i;
                break;
            }
        }
        
        return item;
    }
    
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonCatalog = new JSONObject();
        
        // The "class" entry records the concrete class name, and fromJsonObject reads back the
        // same three keys.
        jsonCatalog.put("class", this.getClass().getName());
        jsonCatalog.put(
                "items",
                JsonSerializingHelper.jsonArrayFromObjects(this.mItems));
        // Each category's JSON also holds its own items, so linked items are written here and
        // again inside their category.
        jsonCatalog.put(
                "categories",
                JsonSerializingHelper.jsonArrayFromObjects(this.mCategories));
        jsonCatalog.put(
                "campaigns",
                JsonSerializingHelper.jsonArrayFromObjects(this.mCampaigns));
        
        return jsonCatalog;
    }
    
    public String toJsonString() throws JSONException
    {
        JSONObject json = this.toJsonObject();
        return json.toString();
    }
    
    @SuppressWarnings("unchecked")
    public static Catalog fromJsonObject(JSONObject jsonCatalog) throws JSONException
    {
        // getJSONArray throws JSONException if any of the three keys is missing, unlike
        // parseJsonResponse, which skips absent sections. The resulting catalog is built without
        // linking items.
        List<Item> items = (List<Item>)JsonSerializingHelper.objectsFromJsonArray(jsonCatalog.getJSONArray("items"));
        List<Category> categories = (List<Category>)JsonSerializingHelper.objectsFromJsonArray(jsonCatalog.getJSONArray("categories"));
        List<Campaign> campaigns = (List<Campaign>)JsonSerializingHelper.objectsFromJsonArray(jsonCatalog.getJSONArray("campaigns"));

        return new Catalog(categories, campaigns, items);
    }
    
    public static Catalog fromJsonString(String json) throws JSONException
    {
        JSONObject jsonCatalog = new JSONObject(json);
        
        return fromJsonObject(jsonCatalog);
    }
    
    /**
     * A null array leaves the current categories untouched, which is what lets updateCatalog skip
     * a section. Otherwise the list is cleared first. Category's JSON constructor logs parse
     * errors and can leave the code null, so the null-code check drops failed entries along with
     * non-object entries.
     */
    protected void populateCategoryList(JSONArray categoryArray)
    {
        if (categoryArray != null)
        {
            this.mCategories.clear();
            int numCategories = categoryArray.length();
            
            for (int i = 0; i < numCategories; i++)
            {
                JSONObject categoryData = categoryArray.optJSONObject(i);
                
                if (categoryData != null)
                {
                    Category category = this.createCategory(categoryData);
                    
                    if (category != null && category.getCode() != null)
                    {
                        this.mCategories.add(category);
                    }
                }
            }
        }
    }
    
    /**
     * Same rules as populateCategoryList: a null array keeps the current campaigns, and entries
     * without a code are dropped.
     */
    protected void populateCampaignList(JSONArray campaignArray)
    {
        if (campaignArray != null)
        {
            this.mCampaigns.clear();
            int numCampaigns = campaignArray.length();
            
            for (int i = 0; i < numCampaigns; i++)
            {
                JSONObject campaignData = campaignArray.optJSONObject(i);
                
                if (campaignData != null)
                {
                    Campaign campaign = this.createCampaign(campaignData);
                    
                    if (campaign != null && campaign.getCode() != null)
                    {
                        this.mCampaigns.add(campaign);
                    }
                }
            }
        }
    }
    
    protected void populateItemList(JSONArray itemDataArray)
    {
        if (itemDataArray != null)
        {
            this.mItems.clear();
            
            int numItems = itemDataArray.length();
            
            for (int i = 0; i < numItems; i++)
            {
                JSONObject itemData = itemDataArray.optJSONObject(i);
                
                if (itemData != null)
                {
                    Item item = null;
                    // A failing item is logged and skipped, so one bad entry does not stop the
                    // rest of the array from loading.
                    try
                    {
                        item = this.createItem(itemData);
                    } catch (Exception e)
                    {
                        EconomyLog.e(LOG_TAG, "Could not parse item: " + itemData, e);
                    }
                    
                    if (item != null && item.getCode() != null)
                    {
                        this.mItems.add(item);
                    }
                }
            }
            
            // Sort the items by priority
            Collections.sort(Catalog.this.mItems, new Comparator<Item>() {
                public int compare(Item lhs, Item rhs) {
                    // Ascending priority: priority 1 sorts before 5 because 1 - 5 is negative.
                    // Collections.sort is stable, so equal priorities keep their JSON order.
                    return lhs.getPriority() - rhs.getPriority();
                }
                
            });
        }
    }
    
    /**
     * These factory hooks let a subclass return its own Item, Category or Campaign subtype while
     * reusing the populate logic.
     */
    protected Item createItem(JSONObject itemData) throws JSONException
    {
        return new Item(itemData);
    }
    
    protected Category createCategory(JSONObject categoryData)
    {
        return new Category(categoryData);
    }
    
    protected Campaign createCampaign(JSONObject campaign) {
        return new Campaign(campaign);
    }

    protected void parseJsonResponse(JSONObject iapDataObject)
    {
        // Categories and campaigns are filled before items so that the linking loop can find them.
        // The linking runs after every parse, even one that only replaced some of the sections.
        if (iapDataObject != null)
        {
            JSONArray jsonCategories = iapDataObject.optJSONArray("categories");
            this.populateCategoryList(jsonCategories);

            JSONArray jsonCampaigns = iapDataObject.optJSONArray("campaigns");
            this.populateCampaignList(jsonCampaigns);

            JSONArray jsonItems = iapDataObject.optJSONArray("items");
            this.populateItemList(jsonItems);

            // Kept categories and campaigns drop the items they hold, so each item is linked once.
            for (Category category : mCategories) { category.getItems().clear(); }
            for (Campaign campaign : mCampaigns) { campaign.getItems().clear(); }

            // Associate the items with their categories and campaigns
            for (Item item : mItems) 
            {
                // An item whose category code matches nothing gets a null category, replacing any
                // earlier link. The campaign link below follows the same rule.
                Category category = this.getCategoryByCode(item.getCategoryCode());
                if (category != null)
                {
                    category.addItem(item);
                }
                item.setCategory(category);
                
                Campaign campaign = this.getCampaignByCode(item.getCampaignCode());
                if(campaign != null)
                {
                	campaign.addItem(item);
                }
                item.setCampaign(campaign);
            }
        }
    }
    
    /**
     * Categories and items are compared position by position, so the same contents in a different
     * order do not match. Campaigns are not compared, and c must be non-null.
     */
    public boolean isExactMatch(Catalog c)
    {
        if (c.mCategories.size() != this.mCategories.size())
        {
            return false;
        } else
        {
            if (c.mItems.size() != this.mItems.size())
            {
                return false;
            } else
            {
                for (int i = 0; i < this.mCategories.size(); i++)
                {
                    if (c.mCategories.get(i).isExactMatch(this.mCategories.get(i)) == false) { return false; }
                }
                
                for (int i = 0; i < this.mItems.size(); i++)
                {
                    if (c.mItems.get(i).isExactMatch(this.mItems.get(i)) == false) { return false; }
                }
            }
        }
        return true;
    }
    
    /*
     * To check if there is a Catalog with items to show
     */
    public boolean hasData() {
    	
        // Campaigns are not considered, so categories plus items are enough to count as data.
        if((this.mCategories == null || this.mCategories.isEmpty()) || (this.mItems == null || this.mItems.isEmpty())) {
            return false;
        } else {
            return true;
        }
    }
}
