/*
 * Maps game integer ids for structures, goals and employee roles to Android string resource ids,
 * in static tables filled once when the class loads. Each lookup picks a table, fetches the stored
 * resource id and resolves it through the resources of GameActivity.sharedInstance. An id with no
 * entry yields an empty string instead of an exception. Because only resource ids are stored,
 * loading the class needs no Context, but every text-returning call requires sharedInstance to be
 * set first.
 */
package com.valritor.sp2;

import java.util.Hashtable;

public class TextFactory {
     /**
      * Each table maps a game id to an R.string id. The singular and plural name tables hold the
      * same structure ids, so either form resolves for any listed structure.
      */
     private static Hashtable<Integer, Integer> structureNamesSingle = new Hashtable<Integer, Integer>();
     private static Hashtable<Integer, Integer> structureNamesPlural = new Hashtable<Integer, Integer>();
     /**
      * Goal keys run from 0 to 6 and are read only by getGoalDescription.
      */
     private static Hashtable<Integer, Integer> goalDescriptions = new Hashtable<Integer, Integer>();
     /**
      * Employee title keys include -1, which maps to the general employee string; the plural table
      * repeats every key with the plural resource.
      */
     private static Hashtable<Integer, Integer> employeeTitlesSingle = new Hashtable<Integer, Integer>();
     private static Hashtable<Integer, Integer> employeeTitlesPlural = new Hashtable<Integer, Integer>();
     /**
      * Only building ids 201 and 203 to 208 have descriptions, so getStructureDescription returns
      * an empty string for every store and decoration id.
      */
     private static Hashtable<Integer, Integer> structureDescriptions = new Hashtable<Integer, Integer>();
     
     static {

          // Stores
          structureNamesSingle.put(101, R.string.store_shoes);
          structureNamesSingle.put(102, R.string.store_books);
          structureNamesSingle.put(103, R.string.store_restaurant);
          structureNamesSingle.put(104, R.string.store_furniture);
          structureNamesSingle.put(105, R.string.store_toys);
          structureNamesSingle.put(106, R.string.store_jewelry);
          structureNamesSingle.put(107, R.string.store_coffee);
          structureNamesSingle.put(108, R.string.store_grocery);
          structureNamesSingle.put(109, R.string.store_computer);
          structureNamesSingle.put(110, R.string.store_bar);
          structureNamesSingle.put(111, R.string.store_clothes);
          structureNamesSingle.put(112, R.string.store_icecream);
          structureNamesSingle.put(113, R.string.store_pharmacy);

          // Buildings
          structureNamesSingle.put(203, R.string.building_cinema);
          // Insertion order has no effect in a Hashtable, so 201 coming after 203 changes nothing.
          structureNamesSingle.put(201, R.string.building_police);
          structureNamesSingle.put(204, R.string.building_hotel);
          structureNamesSingle.put(205, R.string.building_warehouse);
          structureNamesSingle.put(206, R.string.building_workshop);
          structureNamesSingle.put(207, R.string.building_house_small);
          structureNamesSingle.put(208, R.string.building_house_large);

          // Decorations
          structureNamesSingle.put(301, R.string.decor_bush_small);
          structureNamesSingle.put(302, R.string.decor_bush_medium);
          structureNamesSingle.put(303, R.string.decor_bush_large);
          structureNamesSingle.put(304, R.string.decor_bush_berries);
          structureNamesSingle.put(305, R.string.decor_flowers_red);
          structureNamesSingle.put(306, R.string.decor_flowers_yellow);
          structureNamesSingle.put(307, R.string.decor_flowers_yellowblue);
          structureNamesSingle.put(308, R.string.decor_tree_flowers);
          structureNamesSingle.put(309, R.string.decor_tree_fruits);
          structureNamesSingle.put(310, R.string.decor_tree_pine_1);
          structureNamesSingle.put(311, R.string.decor_tree_pine_2);
          
          // Plural names reuse the exact keys of the singular table, each pointing at the resource
          // with the _p suffix.
          structureNamesPlural.put(101, R.string.store_shoes_p);
          structureNamesPlural.put(102, R.string.store_books_p);
          structureNamesPlural.put(103, R.string.store_restaurant_p);
          structureNamesPlural.put(104, R.string.store_furniture_p);
          structureNamesPlural.put(105, R.string.store_toys_p);
          structureNamesPlural.put(106, R.string.store_jewelry_p);
          structureNamesPlural.put(107, R.string.store_coffee_p);
          structureNamesPlural.put(108, R.string.store_grocery_p);
          structureNamesPlural.put(109, R.string.store_computer_p);
          structureNamesPlural.put(110, R.string.store_bar_p);
          structureNamesPlural.put(111, R.string.store_clothes_p);
          structureNamesPlural.put(112, R.string.store_icecream_p);
          structureNamesPlural.put(113, R.string.store_pharmacy_p);

          structureNamesPlural.put(203, R.string.building_cinema_p);
          structureNamesPlural.put(201, R.string.building_police_p);
          structureNamesPlural.put(204, R.string.building_hotel_p);
          structureNamesPlural.put(205, R.string.building_warehouse_p);
          structureNamesPlural.put(206, R.string.building_workshop_p);
          structureNamesPlural.put(207, R.string.building_house_small_p);
          structureNamesPlural.put(208, R.string.building_house_large_p);

          structureNamesPlural.put(301, R.string.decor_bush_small_p);
          structureNamesPlural.put(302, R.string.decor_bush_medium_p);
          structureNamesPlural.put(303, R.string.decor_bush_large_p);
          structureNamesPlural.put(304, R.string.decor_bush_berries_p);
          structureNamesPlural.put(305, R.string.decor_flowers_red_p);
          structureNamesPlural.put(306, R.string.decor_flowers_yellow_p);
          structureNamesPlural.put(307, R.string.decor_flowers_yellowblue_p);
          structureNamesPlural.put(308, R.string.decor_tree_flowers_p);
          structureNamesPlural.put(309, R.string.decor_tree_fruits_p);
          structureNamesPlural.put(310, R.string.decor_tree_pine_1_p);
          structureNamesPlural.put(311, R.string.decor_tree_pine_2_p);
          
          goalDescriptions.put(0, R.string.goal_cash);
          goalDescriptions.put(1, R.string.goal_sales);
          goalDescriptions.put(2, R.string.goal_structures);
          
          goalDescriptions.put(3, R.string.goal_happiness);
          goalDescriptions.put(4, R.string.goal_theives);
          goalDescriptions.put(5, R.string.goal_employees);
          goalDescriptions.put(6, R.string.goal_events);
          
          employeeTitlesSingle.put(-1, R.string.employee);
          employeeTitlesSingle.put(0, R.string.cashier);
          employeeTitlesSingle.put(1, R.string.clerk);
          employeeTitlesSingle.put(2, R.string.manager);
          
          // Keys 100 to 102 and 201 to 202 are numerically equal to some structure ids, but each
          // table is separate, so they cannot clash.
          employeeTitlesSingle.put(100, R.string.waiter);
          employeeTitlesSingle.put(101, R.string.chef);
          employeeTitlesSingle.put(102, R.string.bartender);
          
          employeeTitlesSingle.put(201, R.string.police_officer);
          employeeTitlesSingle.put(202, R.string.repair_person);
          
          employeeTitlesPlural.put(-1, R.string.employees);
          employeeTitlesPlural.put(0, R.string.cashier_p);
          employeeTitlesPlural.put(1, R.string.clerk_p);
          employeeTitlesPlural.put(2, R.string.manager_p);
          
          employeeTitlesPlural.put(100, R.string.waiter_p);
          employeeTitlesPlural.put(101, R.string.chef_p);
          employeeTitlesPlural.put(102, R.string.bartender_p);
          
          employeeTitlesPlural.put(201, R.string.police_officer_p);
          employeeTitlesPlural.put(202, R.string.repair_person_p);

          structureDescriptions.put(203, R.string.desc_cinema);
          structureDescriptions.put(204, R.string.desc_hotel);
          structureDescriptions.put(207, R.string.desc_house_small);
          structureDescriptions.put(208, R.string.desc_house_large);
          structureDescriptions.put(201, R.string.desc_police);
          structureDescriptions.put(205, R.string.desc_warehouse);
          structureDescriptions.put(206, R.string.desc_workshop);
          
     }
     
     /**
      * Chooses the plural or singular title table, then resolves the stored resource id; an id
      * missing from the chosen table, such as 3, returns "".
      */
     public static String getEmployeeTitle(int id, boolean plural) {
          Hashtable<Integer, Integer> list = plural ? employeeTitlesPlural : employeeTitlesSingle;
          
          // The id is autoboxed to an Integer key, and a null result means there is no mapping.
          Integer i = list.get(id);
          
          if(i != null) {
               return GameActivity.sharedInstance.getResources().getString(i);
          }
          
          return "";
     }
     
     /**
      * Singular shortcut: for 101 it resolves R.string.store_shoes.
      */
     public static String getStructureName(int id) {
          return getStructureName(id, false);
     }
     
     /**
      * Follows the same pattern as getEmployeeTitle over the structure name tables; 202 is absent
      * from both, so it returns "" in either form.
      */
     public static String getStructureName(int id, boolean plural) {
          Hashtable<Integer, Integer> list = plural ? structureNamesPlural : structureNamesSingle;
          
          Integer i = list.get(id);
          
          if(i != null) {
               return GameActivity.sharedInstance.getResources().getString(i);
          }
          
          return "";
          
     }
     
     /**
      * Resolves goal ids 0 to 6; any other id, negative ones included, returns "".
      */
     public static String getGoalDescription(int id) {
          Integer i = goalDescriptions.get(id);
          
          if(i != null) {
               return GameActivity.sharedInstance.getResources().getString(i);
          }
          
          return "";
          
     }
     
     /**
      * Unlike the table-based methods, an unknown resource id is not caught here, and Resources
      * throws NotFoundException.
      */
     public static String getString(int id) {
          return GameActivity.sharedInstance.getResources().getString(id);
     }
     
     /**
      * Passes an array resource id straight through, so the same not-found behaviour as getString
      * applies.
      */
     public static String[] getStringArray(int arrayId) {
          return GameActivity.sharedInstance.getResources().getStringArray(arrayId);
     }
     
     public static String getStructureDescription(int id) {
          Integer i = structureDescriptions.get(id);
          
          if(i != null) {
               return GameActivity.sharedInstance.getResources().getString(i);
          }
          
          return "";
     }
     
}
