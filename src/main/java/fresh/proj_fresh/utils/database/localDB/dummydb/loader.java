/*
 * Declares an empty class, loader, with no fields or methods.
 */
package fresh.proj_fresh.utils.database.localDB.dummydb;

public class loader {
}
