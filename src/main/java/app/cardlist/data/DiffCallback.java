/*
 * Supplies DiffUtil with two lists of rows, where each row is a list of strings. areItemsTheSame
 * and areContentsTheSame use the same rule: a row matches when each column of the old row equals
 * the same column of the new row, and null matches only null. Since rows count as the same item
 * only when fully equal, DiffUtil treats an edited row as a removal plus an insertion, not as a
 * change.
 */
package app.cardlist.data;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

// compare items of two lists and return whether they are the same.
public class DiffCallback extends DiffUtil.Callback {
    public ArrayList<ArrayList<String>> oldList, newList;

    public DiffCallback(ArrayList<ArrayList<String>> oldList, ArrayList<ArrayList<String>> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ArrayList<String> o = oldList.get(oldItemPosition);
        ArrayList<String> n = newList.get(newItemPosition);

        // The loop runs over the old row's length: extra columns in the new row are ignored, and a
        // shorter new row throws IndexOutOfBoundsException.
        for (int j = 0; j < o.size(); j++)
        {
            if (o.get(j) != null){
                if(!o.get(j).equals(n.get(j))){
                    return false;
                }
            }else{
                if(n.get(j) != null){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Returns false at the first column that differs; result is reassigned only in the
        // non-null branch.
        boolean result = true;
        for (int j = 0; j < oldList.get(oldItemPosition).size(); j++) {
            if (oldList.get(oldItemPosition).get(j) != null) {
                result = oldList.get(oldItemPosition).get(j).equals(newList.get(newItemPosition).get(j));
            }else{
                if(newList.get(newItemPosition).get(j) != null){
                    return false;
                }
            }

            if(!result){
                return false;
            }
        }
        return true;
    }
}
