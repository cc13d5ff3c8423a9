/*
 * Orders products for display: those with beingEdited set come after all the others, and each
 * group is sorted by displayName using String.compareTo. That comparison is case-sensitive, so
 * "Zucchini" sorts before "apple". Collections.sort is stable, so products with equal names keep
 * their input order.
 */
package fresh.proj_fresh.shoppingList;

import fresh.proj_fresh.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class listSorter {

    public static ArrayList<Product> getSortedList(List<Product> input){

        ArrayList<Product> uncheckedProducts = new ArrayList<Product>();
        ArrayList<Product> checkedProducts = new ArrayList<Product>();

        for(int i=0;i< input.size();i++){
            Product thisProd = input.get(i);
            // beingEdited alone decides the group, although the lists are named checked and
            // unchecked.
            if(thisProd.beingEdited){
                checkedProducts.add(thisProd);
            }else{
                uncheckedProducts.add(thisProd);
            }
        }

        checkedProducts = alphabetizedProducts(checkedProducts);
        uncheckedProducts = alphabetizedProducts(uncheckedProducts);

        ArrayList<Product> output = new ArrayList<Product>();
        output.addAll(uncheckedProducts);
        output.addAll(checkedProducts);

        return output;
    }


    public static ArrayList<Product> alphabetizedProducts(ArrayList<Product> input){
        ProductNameAlphabeticComparator comparer = new ProductNameAlphabeticComparator();
        // Sorts the given list in place and returns the same object.
        Collections.sort(input,comparer);
        return input;
    }

    public static class ProductNameAlphabeticComparator implements Comparator<Product>{
        @Override
        public int compare(Product a , Product b){
            return a.displayName().compareTo(b.displayName());
        }
    }
}
