package fresh.proj_fresh.shoppingList.addItem.historyObjects;

import fresh.proj_fresh.settings.clock;

import java.util.ArrayList;

/**
 * Plain data holder for one line on a shopping list: barcode, quantity, unit price and timestamps.
 */
public class ShopItem {
    /*
        ShopItems are items which were / are / will be on a ShopTable
        THIS OBJECT DOES NOT KNOW ANYTHING ABOUT THE SURROUNDING LIBRARY BOUNDS
    */

    private String barcode;
    private String created;
    private String modified;
    private float price = 0f;
    private Integer id; //id in db - can't be seen by end user
    private Integer list_id; //id of the list which this item is part of
    private int quantity;

    /**
     * Used for rows already stored, so id, list id and both timestamps are taken as given.
     */
    public ShopItem(int givenId, int givenList_id, int givenQuantity, String givenBarCode, String givenCreated, String givenModified,float givenPrice){
        id = givenId;
        list_id = givenList_id;
        quantity = givenQuantity;
        barcode = givenBarCode;
        created = givenCreated;
        modified = givenModified;
        price = givenPrice;
    }

    /**
     * Used for new items: id and list_id stay null until stored, and both timestamps are set to
     * the current clock time.
     */
    public ShopItem(int givenQuantity, String givenBarCode,float givenPrice){
        this.quantity = givenQuantity;
        this.barcode = givenBarCode;
        this.initCreatedDate();
        this.updateModifiedDate();
        this.price = givenPrice;
    }


    private void initCreatedDate(){
        this.created = clock.YYYYMMDDHHMMSS();
    }

    private void updateModifiedDate(){
        this.modified = clock.YYYYMMDDHHMMSS();
    }

    public  String getBarCode(){
        return this.barcode;
    }

    public String getModified(){
        return this.modified;
    }

    public String getCreated(){
        return this.created;
    }

    public int getQuantity(){
        return this.quantity;
    }

    public Integer getId(){
        return this.id;
    }

    public Integer getList_id(){
        return this.list_id;
    }

    /** Dont let objects use this anywhere but in library for some logic reason. If
    // you want to update the shopTable id of a ShopItem then you should generate a
    // completely new instance of ShopItem to commit to DB.
    // Small changes to a list, like reordering items or adding etc etc, will be handled
    // by setting all the values of ShopItems which belong to the list to a new id.
    // then wiping every ShopItem associated with the ShopTable id and writing the updated
    // lists. */
    private void setList_id(int givenId){
        this.list_id = givenId;
        this.updateModifiedDate();
    }

    /**
     * Moves every item to the given list id, touching each modified date, and returns the same
     * list it was given.
     */
    public static ArrayList<ShopItem> setItemsListId(ArrayList<ShopItem> items, int newId){
        for (ShopItem item : items) {
            item.setList_id(newId);
        }
        return items;
    }

    public float getPrice() {
        return price;
    }
}
