/*
 * Holds the fixed catalogue of placeable structures (shops, other buildings and decor) as one
 * StructureData record per integer id. The records are built once by static initializers when the
 * class is first used. The int constants name the ids and the small codes for entrances and
 * categories. The first static block fills order, which pairs selector positions with ids, and the
 * second builds each record and files it in dictionary under its own id. Callers look records up
 * by id, either through the public tables or through getCategory and getName, which return -1 and
 * the empty string for ids with no entry.
 */
package com.valritor.sp2;

import java.util.Hashtable;

public class StructureDictionary {
    /**
     * Ids fall in three numeric blocks: 101 to 113 for shops, 201 to 208 for other buildings and
     * 301 to 311 for decor. The entrance and category codes are small separate ranges used as
     * field values, not ids. CATEGORY_STORES shares the value 0 with ENTRANCE_COL, so the two sets
     * of codes must not be mixed.
     */
    public static final int
            ENTRANCE_NONE = -1,
            ENTRANCE_COL = 0,
            ENTRANCE_ROW = 1,
            ENTRANCE_BOTH = 2,

            SHOP_SHOES = 101,
            SHOP_BOOKS = 102,
            SHOP_RESTAURANT = 103,
            SHOP_FURNITURE = 104,
            SHOP_TOYS = 105,
            SHOP_JEWELRY = 106,
            SHOP_COFFEE = 107,
            SHOP_GROCERY = 108,
            SHOP_COMPUTER = 109,
            SHOP_BAR = 110,
            SHOP_CLOTHES = 111,
            SHOP_ICECREAM = 112,
            SHOP_PHARMACY = 113,

            CATEGORY_STORES = 0,
            CATEGORY_OTHER = 1,
            CATEGORY_DECOR = 2,

            BUILDING_POLICE = 201,
            BUILDING_STATION = 202,
            BUILDING_CINEMA = 203,
            BUILDING_HOTEL = 204,
            BUILDING_WAREHOUSE = 205,
            BUILDING_WORKSHOP = 206,
            BUILDING_HOUSE_SMALL = 207,
            BUILDING_HOUSE_LARGE = 208,

            DECOR_BUSH_SMALL = 301,
            DECOR_BUSH_MEDIUM = 302,
            DECOR_BUSH_LARGE = 303,
            DECOR_BUSH_BERRIES = 304,
            DECOR_FLOWERS_RED = 305,
            DECOR_FLOWERS_YELLOW = 306,
            DECOR_FLOWERS_YELLOWBLUE = 307,
            DECOR_TREE_FLOWERS = 308,
            DECOR_TREE_FRUITS = 309,
            DECOR_TREE_PINE_1 = 310,
            DECOR_TREE_PINE_2 = 311;

    /**
     * Keyed by structure id and filled only by the second static block below. Each put uses the
     * record's own id as key, so a second record with the same id would replace the first. An id
     * with no entry gives null from get, which getCategory and getName turn into -1 and the empty
     * string.
     */
    public static Hashtable<Integer, StructureData> dictionary = new Hashtable<Integer, StructureData>();

    /**
     * Maps a tile position in the structure selector (the key) to a structure id (the value). The
     * positions keep the hundreds block of their category, 101 to 113 for shops, 201 to 207 and
     * 299 for buildings, 301 to 311 for decor, so sorting them keeps each category together; the
     * named ids used as keys are only numbers in those blocks.
     */
    public static Hashtable<Integer, Integer> order = new Hashtable<Integer, Integer>();
    static {
        // Shop positions 101 to 113 each hold one of the thirteen shop ids exactly once, in a
        // shuffled order. For example, position 101 (the SHOP_SHOES constant) holds 112, the ice
        // cream id, and position 112 holds 109, the computer store id.
        order.put(SHOP_SHOES, 112);
        order.put(SHOP_BOOKS, 107);
        order.put(SHOP_RESTAURANT, 108);
        order.put(SHOP_FURNITURE, 111);
        order.put(SHOP_TOYS, 113);
        order.put(SHOP_JEWELRY, 101);
        order.put(SHOP_COFFEE, 105);
        order.put(SHOP_GROCERY, 102);
        order.put(SHOP_COMPUTER, 103);
        order.put(SHOP_BAR, 106);
        order.put(SHOP_CLOTHES, 110);
        order.put(SHOP_ICECREAM, 109);
        order.put(SHOP_PHARMACY, 104);

        // Keys here run from 201 to 207 plus 299, and the values cover each building id from 201
        // to 208 exactly once. Key 201 holds 207, the small house, and key 204 holds 201, the
        // police station.
        order.put(BUILDING_POLICE, 207);
        // Key 202, the BUILDING_STATION constant, holds 208, the large house id, which is why no
        // line uses BUILDING_HOUSE_LARGE as a key. The station's own id 202 is placed under key
        // 299 just below.
        order.put(BUILDING_STATION, 208);
        order.put(BUILDING_CINEMA, 203);
        order.put(BUILDING_HOTEL, 201);
        order.put(BUILDING_WAREHOUSE, 204);
        order.put(BUILDING_WORKSHOP, 206);
        order.put(BUILDING_HOUSE_SMALL, 205);
        // The train station goes last; being a fixed structure, the selector never shows it.
        order.put(299, 202);

        // Decor is the only block where each key equals its value, so the positions follow the ids
        // 301 to 311 in order.
        order.put(DECOR_BUSH_SMALL, 301);
        order.put(DECOR_BUSH_MEDIUM, 302);
        order.put(DECOR_BUSH_LARGE, 303);
        order.put(DECOR_BUSH_BERRIES, 304);
        order.put(DECOR_FLOWERS_RED, 305);
        order.put(DECOR_FLOWERS_YELLOW, 306);
        order.put(DECOR_FLOWERS_YELLOWBLUE, 307);
        order.put(DECOR_TREE_FLOWERS, 308);
        order.put(DECOR_TREE_FRUITS, 309);
        order.put(DECOR_TREE_PINE_1, 310);
        order.put(DECOR_TREE_PINE_2, 311);
    }

    static {
        // One variable is reused for every entry. Each block first points it at a new
        // StructureData, then sets fields and ends by filing the record in dictionary. Any field a
        // block leaves unset keeps the default declared in StructureData.
        StructureData data;

        /////////////////////////////////////////////////////// SHOPS
        //
        // Shoe store
        //
        int id = SHOP_SHOES;
        // This block alone goes through the local id; the later blocks read data.id after setting
        // it, which yields the same value.
        data = new StructureData();
        data.id = id;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.entranceCol = 1;
        data.entranceRow = 1;
        // bitmapId holds an Android drawable resource id from the generated R class, and the other
        // bitmap fields below work the same way.
        data.bitmapId = R.drawable.store_shoes;
        data.nodeAttachX = 0.9f;
        data.nodeAttachY = 0.9f;
        // The display name is fetched once, while this class is being initialized, and stored on
        // the record; getName later returns this stored string.
        data.name = TextFactory.getStructureName(id);

        // The construction sprite has its own attach point, separate from the finished building's,
        // and several shops share the same construction drawable.
        data.constructionBitmapId = R.drawable.construction_2;
        data.constrNodeAttachX = 0.9f;
        data.constrNodeAttachY = 0.9f;

        // Shop minXP values run from 0 (coffee, grocery, clothes, ice cream) up to 57 for the
        // furniture store.
        data.minXP = 6;
        data.cost = 5000;
        data.baseCapacity = 4;
        data.baseShoppingTime = 10;
        // The three employee arrays are laid out per slot, with indexes 0, 1 and 2 lining up with
        // employeeTypeId, which here keeps the default cashier, clerk and manager. This store
        // therefore allows up to 2 cashiers hired at 350 with salary 35, 3 clerks at 425 and 40,
        // and 1 manager at 500 and 50.
        data.employeeMaxCount = new int[]{2, 3, 1};
        data.employeeHiringCost = new int[]{350, 425, 500};
        data.employeeSalary = new int[]{35, 40, 50};
        // A full stock of 70 units at a unit cost of 10 comes to 700, against a base unit price of
        // 40.
        data.inventoryCapacity = 70;
        data.inventoryUnitCost = 10;
        data.baseUnitPrice = 40;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Book store
        //
        data = new StructureData();
        data.id = SHOP_BOOKS;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.entranceCol = 1;
        // Row 2 here is the only entrance coordinate above 1 in the table; every other shop uses
        // row 1 and column 1.
        data.entranceRow = 2;
        data.bitmapId = R.drawable.store_books;
        data.nodeAttachX = 0.85f;
        data.nodeAttachY = 0.85f;
        data.name = TextFactory.getStructureName(data.id);

        data.constructionBitmapId = R.drawable.construction_3;
        data.constrNodeAttachX = 0.9f;
        data.constrNodeAttachY = 0.85f;
        // isMirroredConstructionBitmap is set only for the book, jewelry, coffee and clothes
        // shops. The toy store and the cinema instead supply a second drawable through
        // mirrorBitmapId and hasMirrorBitmap.
        data.isMirroredConstructionBitmap = true;

        data.minXP = 15;
        data.cost = 9000;
        data.baseCapacity = 6;
        data.baseShoppingTime = 12;
        data.employeeMaxCount = new int[]{2, 4, 1};
        data.employeeHiringCost = new int[]{600, 800, 1000};
        data.employeeSalary = new int[]{35, 45, 50};
        data.inventoryCapacity = 50;
        data.inventoryUnitCost = 20;
        data.baseUnitPrice = 60;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Restaurant
        //
        data = new StructureData();
        data.id = SHOP_RESTAURANT;
        data.widthTiles = 4;
        data.heightTiles = 4;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.bitmapId = R.drawable.store_restaurant;
        data.nodeAttachX = 0.85f;
        data.nodeAttachY = 0.85f;

        data.constructionBitmapId = R.drawable.construction_1b;
        data.constrNodeAttachX = 0.8f;
        data.constrNodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);
        // Replaces the default slot types for the first two slots. The third slot keeps the
        // manager, as in the default.
        data.employeeTypeId = new int[]{EmployeeDictionary.EMPLOYEE_WAITER, EmployeeDictionary.EMPLOYEE_CHEF, EmployeeDictionary.EMPLOYEE_MANAGER};

        data.minXP = 30;
        data.cost = 12000;
        // A capacity of 20 matches the bar and the hotel and is exceeded only by the cinema's 30.
        data.baseCapacity = 20;
        data.baseShoppingTime = 20;
        // The arrays follow the waiter, chef, manager slot order set just above, allowing up to 5
        // waiters, 3 chefs and 1 manager.
        data.employeeMaxCount = new int[] {5, 3, 1};
        data.employeeHiringCost = new int[] {500, 600, 700};
        data.employeeSalary = new int[] {40, 50, 65};
        // At 200 units this is the largest inventory of any shop; at 25 each, a full stock costs
        // 5000.
        data.inventoryCapacity = 200;
        data.inventoryUnitCost = 25;
        data.baseUnitPrice = 70;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Furniture store
        //
        data = new StructureData();
        data.id = SHOP_FURNITURE;
        // At 5 by 6 tiles, the furniture store has the largest footprint in the table.
        data.widthTiles = 5;
        data.heightTiles = 6;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.bitmapId = R.drawable.store_furniture;
        data.nodeAttachX = 0.9f;
        data.nodeAttachY = 0.9f;

        data.constructionBitmapId = R.drawable.construction_4;
        data.constrNodeAttachX = 0.82f;
        data.constrNodeAttachY = 0.84f;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 57;
        // At 60000 this is the costliest entry, and a full stock of 50 units at 200 costs 10000
        // against a base price of 300.
        data.cost = 60000;
        data.baseCapacity = 8;
        data.baseShoppingTime = 15;
        data.employeeMaxCount = new int[] {5, 7, 2};
        data.employeeHiringCost = new int[] {2500, 3000, 3500};
        data.employeeSalary = new int[] {150, 200, 250};
        data.inventoryCapacity = 50;
        data.inventoryUnitCost = 200;
        data.baseUnitPrice = 300;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Toy store
        //
        data = new StructureData();
        data.id = SHOP_TOYS;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.entranceCol = 1;
        data.entranceRow = 1;
        // The toy store and the cinema are the only two entries that fill mirrorBitmapId and set
        // hasMirrorBitmap; for every other record the field stays 0.
        data.bitmapId = R.drawable.store_toys_left;
        data.mirrorBitmapId = R.drawable.store_toys_right;
        data.hasMirrorBitmap = true;
        data.nodeAttachX = 0.9f;
        data.nodeAttachY = 0.9f;

        data.constructionBitmapId = R.drawable.construction_1;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.92f;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 12;
        data.cost = 6000;
        data.baseCapacity = 5;
        data.baseShoppingTime = 12;
        data.employeeMaxCount = new int[] {2, 3, 1};
        data.employeeHiringCost = new int[] {450, 600, 700};
        data.employeeSalary = new int[] {35, 40, 50};
        data.inventoryCapacity = 50;
        data.inventoryUnitCost = 15;
        data.baseUnitPrice = 50;

        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Jewelry store
        //
        data = new StructureData();
        data.id = SHOP_JEWELRY;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_jewelry;
        data.nodeAttachX = 0.87f;
        data.nodeAttachY = 0.92f;

        data.constructionBitmapId = R.drawable.construction_2;
        data.constrNodeAttachX = 0.87f;
        data.constrNodeAttachY = 0.92f;
        data.isMirroredConstructionBitmap = true;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 36;
        data.cost = 20000;
        data.baseCapacity = 5;
        data.baseShoppingTime = 10;
        data.employeeMaxCount = new int[] {2, 4, 1};
        data.employeeHiringCost = new int[] {1200, 1800, 2000};
        data.employeeSalary = new int[] {50, 70, 80};
        data.inventoryCapacity = 30;
        data.inventoryUnitCost = 40;
        data.baseUnitPrice = 125;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Coffee shop
        //
        data = new StructureData();
        data.id = SHOP_COFFEE;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_coffee;
        data.nodeAttachX = 0.90f;
        data.nodeAttachY = 0.90f;

        data.constructionBitmapId = R.drawable.construction_1;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.92f;
        data.isMirroredConstructionBitmap = true;
        data.name = TextFactory.getStructureName(data.id);

        // The coffee, grocery, clothes and ice cream shops and the small house set minXP to 0
        // explicitly; decor and the station leave it at the default, which is also 0.
        data.minXP = 0;
        data.cost = 2000;
        data.baseCapacity = 4;
        data.baseShoppingTime = 5;
        data.employeeMaxCount = new int[] {1, 2, 1};
        data.employeeHiringCost = new int[] {100, 100, 150};
        data.employeeSalary = new int[] {25, 30, 35};
        data.inventoryCapacity = 100;
        data.inventoryUnitCost = 3;
        data.baseUnitPrice = 10;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Grocery store
        //
        data = new StructureData();
        data.id = SHOP_GROCERY;
        // Entries that leave this unset keep the default, ENTRANCE_BOTH.
        data.entranceType = ENTRANCE_ROW;
        // The grocery is the only shop with a non-default entranceType; the warehouse and both
        // houses set the same ENTRANCE_ROW code.
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_grocery;
        data.nodeAttachX = 0.9f;
        data.nodeAttachY = 0.87f;
        data.name = TextFactory.getStructureName(data.id);

        data.constructionBitmapId = R.drawable.construction_2;
        data.constrNodeAttachX = 0.9f;
        data.constrNodeAttachY = 0.87f;

        data.minXP = 0;
        data.cost = 3000;
        data.baseCapacity = 4;
        data.baseShoppingTime = 7;
        data.employeeMaxCount = new int[] {3, 6, 1};
        data.employeeHiringCost = new int[] {125, 125, 200};
        data.employeeSalary = new int[] {25, 30, 35};
        data.inventoryCapacity = 100;
        data.inventoryUnitCost = 5;
        data.baseUnitPrice = 15;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Computer store
        //
        data = new StructureData();
        data.id = SHOP_COMPUTER;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 4;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_computer;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.85f;
        data.name = TextFactory.getStructureName(data.id);

        data.constructionBitmapId = R.drawable.construction_1a;
        data.constrNodeAttachX = 0.8f;
        data.constrNodeAttachY = 0.85f;

        data.minXP = 51;
        data.cost = 40000;
        data.baseCapacity = 8;
        data.baseShoppingTime = 15;
        data.employeeMaxCount = new int[] {5, 5, 2};
        data.employeeHiringCost = new int[] {1500, 2500, 3000};
        data.employeeSalary = new int[] {75, 100, 150};
        data.inventoryCapacity = 50;
        data.inventoryUnitCost = 100;
        data.baseUnitPrice = 200;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Bar
        //
        data = new StructureData();
        data.id = SHOP_BAR;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 4;
        data.heightTiles = 4;
        data.bitmapId = R.drawable.store_bar;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.80f;

        data.constructionBitmapId = R.drawable.construction_2a;
        data.constrNodeAttachX = 0.76f;
        data.constrNodeAttachY = 0.87f;
        data.name = TextFactory.getStructureName(data.id);
        // The bar replaces the chef slot with a bartender but keeps waiter first and manager last,
        // as the restaurant does. Its arrays allow 7 waiters, 3 bartenders and 1 manager.
        data.employeeTypeId = new int[]{EmployeeDictionary.EMPLOYEE_WAITER, EmployeeDictionary.EMPLOYEE_BARTENDER, EmployeeDictionary.EMPLOYEE_MANAGER};

        data.minXP = 45;
        data.cost = 17000;
        data.baseCapacity = 20;
        data.baseShoppingTime = 12;
        data.employeeMaxCount = new int[] {7, 3, 1};
        data.employeeHiringCost = new int[] {300, 400, 500};
        data.employeeSalary = new int[] {40, 50, 65};
        data.inventoryCapacity = 100;
        data.inventoryUnitCost = 10;
        data.baseUnitPrice = 50;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Clothes store
        //
        data = new StructureData();
        data.id = SHOP_CLOTHES;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_clothes;
        data.nodeAttachX = 0.9f;
        data.nodeAttachY = 0.93f;
        data.name = TextFactory.getStructureName(data.id);

        data.constructionBitmapId = R.drawable.construction_2;
        data.constrNodeAttachX = 0.93f;
        data.constrNodeAttachY = 0.90f;
        data.isMirroredConstructionBitmap = true;

        data.minXP = 0;
        data.cost = 3500;
        data.baseCapacity = 4;
        data.baseShoppingTime = 10;
        data.employeeMaxCount = new int[] {2, 4, 1};
        data.employeeHiringCost = new int[] {250, 325, 350};
        data.employeeSalary = new int[] {30, 35, 40};
        data.inventoryCapacity = 100;
        data.inventoryUnitCost = 7;
        data.baseUnitPrice = 25;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Ice cream shop
        //
        data = new StructureData();
        data.id = SHOP_ICECREAM;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_icecream;
        data.nodeAttachX = 0.90f;
        data.nodeAttachY = 0.90f;

        data.constructionBitmapId = R.drawable.construction_1;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.92f;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 0;
        data.cost = 1000;
        data.baseCapacity = 4;
        data.baseShoppingTime = 5;
        // At 1000 this is the cheapest shop, with one employee per slot; a full stock of 100 units
        // at 1 each costs 100 against a base price of 5.
        data.employeeMaxCount = new int[] {1, 1, 1};
        data.employeeHiringCost = new int[] {20, 20, 25};
        data.employeeSalary = new int[] {25, 25, 30};
        data.inventoryCapacity = 100;
        data.inventoryUnitCost = 1;
        data.baseUnitPrice = 5;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        //
        // Pharmacy
        //
        data = new StructureData();
        data.id = SHOP_PHARMACY;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.store_pharmacy;
        data.nodeAttachX = 0.9f;
        data.nodeAttachY = 0.87f;

        data.constructionBitmapId = R.drawable.construction_2;
        data.constrNodeAttachX = 0.9f;
        data.constrNodeAttachY = 0.87f;
        data.name = TextFactory.getStructureName(data.id);
        data.minXP = 3;
        data.cost = 4200;
        data.baseCapacity = 4;
        data.baseShoppingTime = 10;
        data.employeeMaxCount = new int[] {2, 4, 1};
        data.employeeHiringCost = new int[] {300, 375, 450};
        data.employeeSalary = new int[] {30, 35, 40};
        data.inventoryCapacity = 80;
        data.inventoryUnitCost = 8;
        data.baseUnitPrice = 30;
        data.maxCount = 3;
        dictionary.put(data.id, data);

        /////////////////////////////////////////////////////// BUILDINGS

        //
        // Police station
        //
        data = new StructureData();
        data.id = BUILDING_POLICE;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.building_police;
        data.nodeAttachX = 0.82f;
        data.nodeAttachY = 0.87f;

        data.constructionBitmapId = R.drawable.construction_1;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.92f;

        data.name = TextFactory.getStructureName(data.id);
        data.minXP = 21;
        data.cost = 5000;
        // The police station fills only the first slot, allowing up to 4 at a hiring cost of 1000,
        // with salary 0 in every slot. It sets no capacity, shopping time or inventory fields, so
        // those stay 0.
        data.employeeMaxCount = new int[] {4, 0, 0};
        data.employeeHiringCost = new int[] {1000, 0, 0};
        data.employeeSalary = new int[] {0, 0, 0};
        // CATEGORY_OTHER is set on every building, including the station, while shops leave the
        // default CATEGORY_STORES.
        data.category = CATEGORY_OTHER;
        data.maxCount = 2;
        dictionary.put(data.id, data);

        //
        // Cinema
        //
        data = new StructureData();
        data.id = BUILDING_CINEMA;
        data.widthTiles = 3;
        data.heightTiles = 5;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.bitmapId = R.drawable.building_cinema_left;
        data.mirrorBitmapId = R.drawable.building_cinema_right;
        data.hasMirrorBitmap = true;
        data.nodeAttachX = 1.0f;
        data.nodeAttachY = 0.80f;
        data.name = TextFactory.getStructureName(data.id);

        data.constructionBitmapId = R.drawable.construction_1c;
        data.constrNodeAttachX = 0.95f;
        data.constrNodeAttachY = 0.75f;

        // Only the cinema and the hotel clear isRegularStore. Both keep all three employee arrays
        // at zero and set a capacity, shopping time and base price, but no inventory fields.
        data.isRegularStore = false;
        data.minXP = 9;
        data.cost = 3000;
        data.baseCapacity = 30;
        data.baseShoppingTime = 20;
        data.employeeMaxCount = new int[] {0, 0, 0};
        data.employeeHiringCost = new int[] {0, 0, 0};
        data.employeeSalary = new int[] {0, 0, 0};
        data.baseUnitPrice = 10;
        data.category = CATEGORY_OTHER;
        // The cinema is the only entry with a limit of 1. Shops use 3; the police station, hotel
        // and workshop use 2; the warehouse uses 5; the houses, the station and decor leave
        // maxCount at 0.
        data.maxCount = 1;
        dictionary.put(data.id, data);

        //
        // Hotel
        //
        data = new StructureData();
        data.id = BUILDING_HOTEL;
        data.entranceCol = 1;
        // Among buildings, the hotel is the only one with entranceRow 0 and the station the only
        // one with entranceCol 0; the rest use 1 for both.
        data.entranceRow = 0;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.building_hotel;
        data.nodeAttachX = 0.92f;
        data.nodeAttachY = 0.88f;

        data.constructionBitmapId = R.drawable.construction_2;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.88f;

        data.name = TextFactory.getStructureName(data.id);
        data.isRegularStore = false;
        data.minXP = 24;
        data.cost = 10000;
        data.baseCapacity = 20;
        data.baseShoppingTime = 20;
        data.employeeMaxCount = new int[] {0, 0, 0};
        data.employeeHiringCost = new int[] {0, 0, 0};
        data.employeeSalary = new int[] {0, 0, 0};
        data.baseUnitPrice = 80;
        data.category = CATEGORY_OTHER;
        data.maxCount = 2;
        dictionary.put(data.id, data);

        //
        // Warehouse
        //
        data = new StructureData();
        data.id = BUILDING_WAREHOUSE;
        // The warehouse is private, lowers appeal by 5 and sets no employee arrays. Those fields
        // are therefore null on this record, as they are on the houses, the station and every
        // decor entry.
        data.entranceType = ENTRANCE_ROW;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 5;
        data.heightTiles = 4;
        data.bitmapId = R.drawable.building_warehouse;
        data.nodeAttachX = 0.90f;
        data.nodeAttachY = 1.0f;

        data.constructionBitmapId = R.drawable.construction_5;
        data.constrNodeAttachX = 0.83f;
        data.constrNodeAttachY = 1.0f;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 32;
        data.cost = 5000;
        data.category = CATEGORY_OTHER;
        data.isPrivate = true;
        data.appealPoints = -5;
        // A limit of 5 is the highest maxCount in the table.
        data.maxCount = 5;
        dictionary.put(data.id, data);

        //
        // Workshop
        //
        data = new StructureData();
        data.id = BUILDING_WORKSHOP;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.building_workshop;
        data.nodeAttachX = 0.85f;
        data.nodeAttachY = 0.85f;

        data.constructionBitmapId = R.drawable.construction_1;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.92f;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 27;
        data.cost = 5000;
        // Like the police station, the workshop allows staff only in the first slot: 2 at a hiring
        // cost of 1000 with salary 0. It also takes 5 off appeal.
        data.employeeMaxCount = new int[] {2, 0, 0};
        data.employeeHiringCost = new int[] {1000, 0, 0};
        data.employeeSalary = new int[] {0, 0, 0};
        data.category = CATEGORY_OTHER;
        data.appealPoints = -5;
        data.maxCount = 2;
        dictionary.put(data.id, data);

        //
        // Small house
        //
        data = new StructureData();
        data.id = BUILDING_HOUSE_SMALL;
        data.entranceType = ENTRANCE_ROW;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.building_house_small;
        data.nodeAttachX = 0.85f;
        data.nodeAttachY = 0.85f;

        data.constructionBitmapId = R.drawable.construction_1;
        data.constrNodeAttachX = 0.92f;
        data.constrNodeAttachY = 0.92f;
        data.name = TextFactory.getStructureName(data.id);

        data.minXP = 0;
        data.cost = 1000;
        // Only the two houses set housePeopleCount, 6 here and 12 for the large house; every other
        // record leaves it at 0.
        data.housePeopleCount = 6;
        data.category = CATEGORY_OTHER;
        data.isPrivate = true;
        dictionary.put(data.id, data);

        //
        // Large house
        //
        data = new StructureData();
        data.id = BUILDING_HOUSE_LARGE;
        data.entranceType = ENTRANCE_ROW;
        data.entranceCol = 1;
        data.entranceRow = 1;
        data.widthTiles = 4;
        data.heightTiles = 3;
        data.bitmapId = R.drawable.building_house_large;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.85f;
        data.name = TextFactory.getStructureName(data.id);

        data.constructionBitmapId = R.drawable.construction_1a;
        data.constrNodeAttachX = 0.8f;
        data.constrNodeAttachY = 0.85f;
        data.minXP = 13;
        data.cost = 5000;
        data.housePeopleCount = 12;
        data.category = CATEGORY_OTHER;
        data.isPrivate = true;
        dictionary.put(data.id, data);

        //
        // Train Station
        //
        data = new StructureData();
        // The station sets only footprint, entrance, drawing and category fields plus
        // isFixedStructure. It gets no name, cost, construction drawable or minXP, so its name is
        // null and its cost is 0.
        data.id = BUILDING_STATION;
        data.widthTiles = 3;
        data.heightTiles = 3;
        data.entranceCol = 0;
        data.entranceRow = 1;
        data.bitmapId = R.drawable.building_station;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.8f;
        data.category = CATEGORY_OTHER;
        data.isFixedStructure = true;
        dictionary.put(data.id, data);

        /////////////////////////////////////////////////////// DECOR
        //
        // Small bush
        //
        data = new StructureData();
        // Decor records set only footprint, drawable, name, cost, category and appeal. They keep
        // the default entrance fields, so entranceType is ENTRANCE_BOTH with row and column 0.
        data.id = DECOR_BUSH_SMALL;
        data.widthTiles = 1;
        data.heightTiles = 1;
        data.bitmapId = R.drawable.decor_bush_small;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.8f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 500;
        data.category = CATEGORY_DECOR;
        // The small bush is the cheapest decor, 500 for 1 appeal point. The bushes step up by 500
        // per point to the berry bush at 2000 for 4, while the two pines cost 1500 for 2.
        data.appealPoints = 1;
        dictionary.put(data.id, data);

        //
        // Medium bush
        //
        data = new StructureData();
        data.id = DECOR_BUSH_MEDIUM;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_bush_medium;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 1000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 2;
        dictionary.put(data.id, data);

        //
        // Large bush
        //
        data = new StructureData();
        data.id = DECOR_BUSH_LARGE;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_bush_large;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.8f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 1500;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 3;
        dictionary.put(data.id, data);

        //
        // Large bush w/berries
        //
        data = new StructureData();
        data.id = DECOR_BUSH_BERRIES;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_bush_large_berries;
        data.nodeAttachX = 0.8f;
        data.nodeAttachY = 0.8f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 2000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 4;
        dictionary.put(data.id, data);

        //
        // Red flowers
        //
        data = new StructureData();
        data.id = DECOR_FLOWERS_RED;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_flowers_red;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 2000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 4;
        dictionary.put(data.id, data);

        //
        // Flowers yellow
        //
        data = new StructureData();
        data.id = DECOR_FLOWERS_YELLOW;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_flowers_yellow;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 2000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 4;
        dictionary.put(data.id, data);

        //
        // Flowers yellow blue
        //
        data = new StructureData();
        data.id = DECOR_FLOWERS_YELLOWBLUE;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_flowers_yellow_blue;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 2000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 4;
        dictionary.put(data.id, data);

        //
        // Flower tree
        //
        data = new StructureData();
        data.id = DECOR_TREE_FLOWERS;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_tree_flowers;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 2000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 4;
        dictionary.put(data.id, data);

        //
        // Fruit tree
        //
        data = new StructureData();
        data.id = DECOR_TREE_FRUITS;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_tree_fruits;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.7f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 2000;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 4;

        dictionary.put(data.id, data);

        //
        // Pine tree 1
        //
        data = new StructureData();
        data.id = DECOR_TREE_PINE_1;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_tree_pine_1;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 1500;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 2;
        dictionary.put(data.id, data);

        //
        // Pine tree 2
        //
        data = new StructureData();
        data.id = DECOR_TREE_PINE_2;
        data.widthTiles = 2;
        data.heightTiles = 2;
        data.bitmapId = R.drawable.decor_tree_pine_2;
        data.nodeAttachX = 0.75f;
        data.nodeAttachY = 0.75f;
        data.name = TextFactory.getStructureName(data.id);

        data.cost = 1500;
        data.category = CATEGORY_DECOR;
        data.appealPoints = 2;
        dictionary.put(data.id, data);
    }

    /**
     * Returns the category code stored on the record, or -1 when the id has no entry; since -1
     * lies outside the codes 0 to 2, a missing id can be told apart. For example, getCategory(301)
     * gives CATEGORY_DECOR (2), and getCategory(100) gives -1.
     */
    public static int getCategory(int structureId) {
        StructureData data = dictionary.get(structureId);

        if (data == null)
            return -1;

        return data.category;
    }

    /**
     * Returns the stored display name, or the empty string when the id has no entry. A record
     * whose name was never set, such as BUILDING_STATION, returns its null field instead, so
     * callers that use the result as text must handle both cases.
     */
    public static String getName(int structureId) {
        StructureData data = dictionary.get(structureId);

        if (data == null)
            return "";

        return data.name;
    }

    /**
     * A mutable record with public fields and defaults. The table hands out the stored instance
     * itself, so a change made through one lookup is seen by every later lookup of that id.
     */
    public static class StructureData {
        public int id;
        public int order;

        // place data
        public int widthTiles;
        public int heightTiles;
        /**
         * entranceType takes one of the ENTRANCE_ codes. The entranceRow and entranceCol values
         * set in this table run from 0 to 2, within each footprint.
         */
        public int entranceType = ENTRANCE_BOTH;
        public int entranceRow;
        public int entranceCol;

        // drawing
        public int bitmapId;
        public int mirrorBitmapId;
        public boolean hasMirrorBitmap = false;
        /**
         * Attach points are fractions, set between 0.7 and 1.0 across the table. spriteAnchorX and
         * spriteAnchorY default to 0.5 and 1.0, and no entry here changes them.
         */
        public float nodeAttachX;
        public float nodeAttachY;
        public float spriteAnchorX = 0.5f;
        public float spriteAnchorY = 1.0f;

        // construction
        public int constructionBitmapId;
        public boolean isMirroredConstructionBitmap = false;
        public float constrNodeAttachX;
        public float constrNodeAttachY;
        /**
         * constructionTime defaults to 10, and no entry here overrides it.
         */
        public int constructionTime = 10;

        // states
        public boolean isFixedStructure = false;

        // categories, types & counts
        public int category = CATEGORY_STORES;
        public boolean isRegularStore = true;
        /**
         * Each record gets its own new array of default slot types (cashier, clerk, manager), so
         * replacing it on one record, as the restaurant and bar do, leaves the others unchanged.
         */
        public int[] employeeTypeId = new int[] {EmployeeDictionary.EMPLOYEE_CASHIER, EmployeeDictionary.EMPLOYEE_CLERK, EmployeeDictionary.EMPLOYEE_MANAGER};
        public boolean isPrivate = false;
        public int appealPoints = 0;
        public int minXP = 0;
        /**
         * maxCount, minXP and appealPoints all default to 0; decor, the houses and the station
         * keep 0 for maxCount.
         */
        public int maxCount = 0;
        public int housePeopleCount;

        // labels
        public String name;

        // varying attributes
        public int[] employeeMaxCount;
        /**
         * These arrays default to null and, where set, hold three elements, one per slot of
         * employeeTypeId. Inventory, capacity, shopping time, price and cost all default to 0.
         */
        public int[] employeeHiringCost;
        public int[] employeeSalary;
        public int inventoryCapacity;
        public int inventoryUnitCost;
        public int baseCapacity;
        public int baseShoppingTime;
        public int baseUnitPrice;
        public int cost;
    }
}
