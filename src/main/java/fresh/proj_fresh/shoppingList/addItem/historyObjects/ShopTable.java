/*
 * Models a saved shopping list: its ShopItems, creation and modification timestamps from clock, a
 * name, a favourite flag, a selection flag and a total price. The first constructor restores a
 * stored list as given. The second builds a new list: it stamps both dates now, marks the list not
 * favourite with an empty name and sums price times quantity over the items. The static helpers
 * change the selected flag of the tables in place and return the same list object.
 */
package fresh.proj_fresh.shoppingList.addItem.historyObjects;

import android.util.Log;

import fresh.proj_fresh.settings.clock;

import java.util.ArrayList;

public class ShopTable {
    /*
        ShopTables are collections of shopItem
        THIS OBJECT DOES NOT KNOW ANYTHING ABOUT THE NESTED DB!!!!!!!!
    */

    private ArrayList<ShopItem> shopItems;
    private String dateCreated;
    private String dateModified;
    private String listName;
    private Integer list_id;
    /**
     * Display-only flag changed only by the static helpers below; neither constructor sets it, so
     * it starts false.
     */
    private Boolean selected = false;
    private Boolean isFavourite;
    private float price = 0f;

    public ShopTable(int existing_id, String existingDateCreated,String existingDateModified,String name,ArrayList<ShopItem> items,Boolean favourite,float price){
        this.list_id = existing_id;
        this.dateCreated = existingDateCreated;
        this.dateModified = existingDateModified;
        this.listName = name;
        this.shopItems = items;
        this.isFavourite = favourite;
        this.price = price;
    }

    /**
     * list_id is left null here, so a newly built table has no id of its own.
     */
    public ShopTable(ArrayList<ShopItem> shopItems){
        this.initCreatedDate();
        this.updateModifiedDate();
        this.shopItems = shopItems;
        this.isFavourite = false;
        this.listName = "";

        // The price is computed once, at construction. For example, items priced 1.50 with
        // quantity 2 and 3.00 with quantity 1 give 6.00.
        for (ShopItem shopItem : shopItems) {
            this.price = this.price + (shopItem.getPrice() * shopItem.getQuantity());
        }

    }

    public ArrayList<ShopItem> getShopItems(){
            return this.shopItems;
    }

    public Boolean getIsFavourite(){
        return isFavourite;
    }

    public void setIsFavourite(Boolean fav){
        this.isFavourite = fav;
        // Changing the favourite flag refreshes dateModified; setListName does not.
        this.updateModifiedDate();
    }

    public String getDateCreated(){
        return this.dateCreated;
    }

    public String getHumanReadableDateCreated(){
        String created = getDateCreated();
        // Converts the stored YYYYMMDDHHMMSS-style stamp through clock for display.
        return clock.YYYYMMDDHHMMSS_to_displayPhoneTime(created);
    }

    public String getDateModified(){
        return this.dateModified;
    }

    public void setListName(String name){
        this.listName = name;
    }

    public String getListName(){ return this.listName; }

    public Integer getList_id(){
        return this.list_id;
    }

    private void initCreatedDate(){
        this.dateCreated = clock.YYYYMMDDHHMMSS();
    }

    public Boolean isSelected(){
        return this.selected;
    }

    private void updateModifiedDate(){
        this.dateModified = clock.YYYYMMDDHHMMSS();
    }



    //statics
    public static ArrayList<ShopTable> deselectAllTables(ArrayList<ShopTable> shopTables){
        for(ShopTable shopTable : shopTables){
            shopTable.selected = false;
        }
        return shopTables;
    }

    /**
     * All tables are cleared first. A pos of -1 leaves them all unselected. An out-of-range pos
     * throws inside the try, is logged, and also leaves them all unselected. For example, pos 2 in
     * a three-table list marks only the last table.
     */
    public static ArrayList<ShopTable> selectShopTableFromTables(ArrayList<ShopTable> tables , int pos){
        ArrayList<ShopTable> list = deselectAllTables(tables);

        if(pos != -1){
            try {
                    list = deselectAllTables(list);
                    list.get(pos).selected = true;
            }catch (Exception ex){
                Log.e("ShopTable","Invalid position supplied!! "+ex.getMessage(),ex);
                list = deselectAllTables(list);
            }
        }

        return list;
    }

    public float getPrice() {
        return price;
    }
}
