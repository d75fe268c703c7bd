/*
 * Supplies contact suggestions to an auto-complete field by matching typed text against phone
 * numbers. fullList is the displayed list, and each filter result replaces it. mOriginalValues
 * keeps the unfiltered contacts that every search scans. Filtering runs in the Filter's worker
 * thread and results are published on the UI thread. Picking a suggestion writes the contact's
 * phone number into the field.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.model.ContactDetails;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteContactPhoneNumberAdapter extends ArrayAdapter<ContactDetails> implements Filterable {

    private Context mContext;
    private ArrayList<ContactDetails> mOriginalValues;
    private ArrayList<ContactDetails> fullList;
    private AutoCompleteContactPhoneNumberAdapter.PhoneNumberFilter mFilter;

    /**
     * A non-empty list must be an ArrayList because of the cast. It is used as fullList directly,
     * while mOriginalValues gets its own copy; a null or empty list gives two new empty lists.
     */
    public AutoCompleteContactPhoneNumberAdapter(@NonNull Context context, @NonNull List<ContactDetails> objects) {
        super(context, 0, objects);
        mContext = context;
        if(objects!=null&&!objects.isEmpty()) {
            this.fullList = (ArrayList<ContactDetails>) objects;
            this.mOriginalValues = new ArrayList<ContactDetails>(fullList);
        }
        else {
            this.fullList = new ArrayList<ContactDetails>();
            this.mOriginalValues = new ArrayList<ContactDetails>();
        }
    }

    /**
     * Count and items come from fullList, the filtered list, not from the list held by
     * ArrayAdapter.
     */
    public int getCount() {
        return fullList.size();
    }

    public ContactDetails getItem(int position) {
        return fullList.get(position);
    }

    @NonNull
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new AutoCompleteContactPhoneNumberAdapter.PhoneNumberFilter();
        }
        return mFilter;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView==null){
            LayoutInflater inflater=(LayoutInflater.from(mContext));
            convertView=inflater.inflate(R.layout.simple_title_with_description_text_item_single,parent,false);
        }
        TextView nameTextView=convertView.findViewById(R.id.txtTitle);
        TextView emailTextView=convertView.findViewById(R.id.txtDescription);
        ContactDetails contactDetails=getItem(position);
        if(contactDetails!=null){
            nameTextView.setText(contactDetails.getName());
            // Rows show the name, then the email when it is non-blank and the phone otherwise, so
            // the number that matched is not always on screen.
            if(contactDetails.getEmail()!=null&&!contactDetails.getEmail().trim().isEmpty()
                    ){
                emailTextView.setText(contactDetails.getEmail());
            }
            else  {
                emailTextView.setText(contactDetails.getPhone());
            }
        }
        // The row carries its contact as tag, or null when getItem returned null.
        convertView.setTag(contactDetails);
        return convertView;
    }

    private class PhoneNumberFilter extends Filter {
        private final Object lock = new Object();

        @Override
        public CharSequence convertResultToString(Object obj) {
            return ((ContactDetails) obj).getPhone();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                synchronized (lock) {
                    mOriginalValues = new ArrayList<>(fullList);
                }
            }

            // A null or empty query returns a fresh copy of every original contact.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    ArrayList<ContactDetails> list = new ArrayList<>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // A case-insensitive substring search over the stored phone text as it is. "555"
                // matches "+1 555 0100", but "5550100" does not, because spaces and symbols are
                // not stripped. Every contact needs a non-null phone.
                String prefixString = constraint.toString().toLowerCase();
                ArrayList<ContactDetails> values = mOriginalValues;
                int count = values.size();

                ArrayList<ContactDetails> newValues = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    ContactDetails value = values.get(i);
                    String str=value.getPhone().toLowerCase();
                    if (str.contains(prefixString)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; fullList is replaced, and an empty result invalidates the
            // list instead of only refreshing it.
            if (results.values != null) {
                fullList = (ArrayList<ContactDetails>) results.values;
            } else {
                fullList = new ArrayList<ContactDetails>();
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
