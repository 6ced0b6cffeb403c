/*
 * Feeds a list of categories to an AdapterView as rows inflated from list_category. Each row shows
 * the category's name and a tinted check icon. The icon is visible only when the category's id is
 * in the id list given to the constructor. That list is held by reference and read every time a
 * row is drawn, so the check state follows its contents at draw time.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.Categories;
import es.lannerio.appvisadorcity.models.Category;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so a null Categories or a null inner list gives a count of zero instead of a
     * failure.
     */
    private List<Category> categories = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final ArrayList<String> categoriesIds;

    public CategoriesAdapter(Context context, Categories categories, ArrayList<String> ids) {
        if (categories != null && categories.getCategories() != null) {
            this.categories = categories.getCategories();
        }
        this.context = context;
        this.categoriesIds = ids;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id string is parsed with no fallback, so each category id must be a numeric string
        // for this call to succeed.
        return Long.parseLong(categories.get(position).getCategory().getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row is reused as it is: the title, icon and visibility are all set again
        // below, so nothing from the previous category remains.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.list_category, parent, false);
        } else {
            view = convertView;
        }

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        ImageView imgCheck = view.findViewById(R.id.imgCheck);

        final Category category = categories.get(position);

        txtTitle.setText(category.getCategory().getName());

        imgCheck.setImageBitmap(PCTUtils.setPrimaryColor(context, R.drawable.check));

        // Matching uses String equality, so ids ["3", "7"] show the check on category "7" and hide
        // it on "5". INVISIBLE keeps the icon's space, so unchecked titles stay aligned with
        // checked ones.
        if (categoriesIds.contains(category.getCategory().getId())) {
            imgCheck.setVisibility(View.VISIBLE);
        } else {
            imgCheck.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
