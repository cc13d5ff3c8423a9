/*
 * Pairs a barcode with a Long date and sorts newest first, so the largest date comes to the front
 * of a sorted list.
 */
package fresh.proj_fresh.utils.database.localDB.comparator;

public class barCodeDatePair implements Comparable<barCodeDatePair>{
    public Long date;
    public String barCode;
    public barCodeDatePair(Long givenDate, String givenBarCode){
        date = givenDate;
        barCode = givenBarCode;
    }

    @Override
    public int compareTo(barCodeDatePair x) {
        // Both dates are auto-unboxed, so a null date throws NullPointerException.
        if(this.date > x.date){
            return -1;
        }else if (this.date < x.date){
            return 1;
        }else{
            return 0;
        }
    }

}
