/*
 * Orders products alphabetically by display name, ignoring case, with every "$" marker removed
 * before comparing.
 */
package fresh.proj_fresh.products;

import java.util.Comparator;

public class productNameComparator implements Comparator {
    @Override
    public int compare(Object xProduct, Object yProduct) {
            String xProductName = ((Product) xProduct).displayName().toUpperCase();
            String yProductName = ((Product) yProduct).displayName().toUpperCase();
            return xProductName.compareToIgnoreCase(yProductName);
    }
}
