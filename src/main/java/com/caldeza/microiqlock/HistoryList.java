package com.caldeza.microiqlock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** @noinspection ALL*/
class HistoryList extends ArrayAdapter<HistoryResults>
{
    /**
     * Caches a row's three text views so a recycled row skips findViewById. It is stored as the
     * row's tag.
     */
    static class ViewHolder
    {
        TextView txtlockName;
        TextView txtlockState;
        TextView txttimestamp;
    }

    private LayoutInflater layoutInflater;
    /**
     * Static, so every HistoryList shares it. Building a new adapter clears it and replaces the
     * rows of any earlier adapter. Holds entries deduplicated by getHashCode, in input order.
     */
    private static ArrayList<HistoryResults> historyArrayList = new ArrayList<>();
    /**
     * Also static, so the maps passed to the last adapter built are the ones every adapter's
     * getView searches.
     */
    private static ArrayList<CardUserClass> backup_carduser_map;
    /**
     * Primary card-to-user map, always searched before the backup map.
     */
    private static ArrayList<CardUserClass> carduser_map;

    /**
     * Keeps the first entry for each getHashCode key and drops any later ones. Each item is
     * compared against every kept entry, so the cost grows with the square of the input size. Both
     * maps are kept by reference and must be non-null, because getView iterates them for card
     * types.
     */
    HistoryList(Context context, int textViewResourceId, ArrayList<HistoryResults> objects, ArrayList<CardUserClass> backup_map, ArrayList<CardUserClass> carduser_patch_map)
    {
        // The parent adapter gets the raw list, while getCount and getView work from the
        // deduplicated list.
        super(context, textViewResourceId, objects);

        // before we add history slots to the list, let's clear it out already
        historyArrayList.clear();

        // the inflater is used to create the row views of this list
        layoutInflater = LayoutInflater.from(context);

        // make sure we have access to any backup user-maps the user may have created
        // so we can use these as a last resort to map where a card code belongs to
        backup_carduser_map = backup_map;

        carduser_map = carduser_patch_map;

        // first, add all the found objects to the large history array list (a.k.a. historyArrayList)
        for(HistoryResults item : objects)
        {
            // loop to make sure there are no duplicates
            boolean unique = true;

            // loop through the HistoryArrayList to compare entries to make sure we're not saving a duplicate
            for(HistoryResults kept : historyArrayList)
            {
                // The key joins time, type, lock name, opener name and MAC. Entries that differ
                // only in flags, entry number or card name therefore count as duplicates.
                if(item.getHashCode().equals(kept.getHashCode()))
                {
                    // there's a duplicate
                    unique = false;
                }
            }

            // The flag stays true only when no kept entry shares the key.
            if(unique)
            {
                // add only the unique items to the historyArrayList
                historyArrayList.add(item);
            }
        }
    }

    @Override
    public int getCount()
    {
        // Counts the deduplicated list, which can be shorter than the list given to the parent
        // adapter.
        return ((historyArrayList != null) ? historyArrayList.size() : 0);
    }

    /**
     * Fills a row according to the entry's type code. Type 66 needs an opener name of at least 17
     * characters, and types 67 and 69 need at least 3, or substring throws. Types 65, 70 and 71
     * hide the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
            // establish the initial inflated view, so it can be used to make modifications to it
            View view;

            // at first, we need to check whether or not this convertView object has been re-used or not,
            // or if this is the first time its been used, then we know a new object for this history must be inflated
            if(convertView == null)
            {
                // attachToRoot is false because the ListView adds the row itself.
                view = layoutInflater.inflate(R.layout.history_log, parent, false);

                // since it's a new convertView object, we also need to give it a new viewHolder with it being:
                // a) inflated in this case, since we need a new object to hold our views, and:
                // b) tell our viewHolder that the textViews should be set here.
                ViewHolder viewHolder = new ViewHolder();

                // this time we need to inflate the objects as well since we have to assign each one to its object holder
                viewHolder.txtlockName = view.findViewById(R.id.lockName);
                viewHolder.txtlockState = view.findViewById(R.id.lockState);
                viewHolder.txttimestamp = view.findViewById(R.id.timestamp);

                // set the tag for view
                view.setTag(viewHolder);
            }
            else
            {
                // view object has already been initialized
                view = convertView;
            }

            // set the holder so we can adjust the components of the view
            ViewHolder holder = (ViewHolder) view.getTag();

            // a recycled row may have been hidden for an earlier entry, and still show its texts
            view.setVisibility(View.VISIBLE);
            holder.txtlockName.setText("");
            holder.txtlockState.setText("");
            holder.txttimestamp.setText("");

            // set the color of the background
            if(((historyArrayList.get(position).getFlags()) & 1) == 1)
                view.setBackgroundColor(0xFF00FFFF);
            else
                view.setBackgroundColor(0xFFFFFFFF);

            // set initial date/timestamp information

            // step #1 - grab the time relative to the time zone/date format it's in
            SimpleDateFormat event_time = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss z", Locale.US);

            // step #2 - the format used to display the time
            SimpleDateFormat event_reader = new SimpleDateFormat("MMM dd, yyyy  h:mm:ss a z", Locale.US);

            Resources resources = parent.getResources();

            // step #3 - calculate the time
            Date start_date = null;
            // The pattern must match the stored timestamp format, the same one compareTo uses. A
            // parse failure leaves start_date null, and the stored text is shown as it is. The reader
            // below shows the parsed instant in the device's zone.
            try{start_date = event_time.parse(historyArrayList.get(position).getTime());}
            catch(Exception ignored){}

            // set the reader's timezone to that of the current device's timezone
            event_reader.setTimeZone(TimeZone.getDefault());

            // declare a string for the timeStamp so we can add that to the holder object
            String timeStamp = start_date == null ? historyArrayList.get(position).getTime() : event_reader.format(start_date);

            // get the UID if it's usable
            String temp_lockName = historyArrayList.get(position).getOpenName().replace(":", "");

            //first one needs some information about the returned item now.
            if(historyArrayList.get(position).getType() == 66)
            {
                // opened from a phone: show the first 17 characters of the opener name
                holder.txtlockName.setText(String.format("%s/%s", resources.getString(R.string.phone), historyArrayList.get(position).getOpenName().substring(0, 17)));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() >= 1 && historyArrayList.get(position).getType() <= 9)
            {
                // prefix the card code with its card type so it can be matched against the user maps
                String card_code = ((historyArrayList.get(position).getType() - 1 + 1)) + historyArrayList.get(position).getOpenName().replace(":", "");

                // Stays null when no map has the card. The loops don't stop at a match, so the
                // last matching entry wins.
                String mapped_to_name = null;

                // now, let's search our carduser_map to find if we have any mappings set up!
                for(CardUserClass filter : carduser_map)
                {
                    // Only card_code is upper-cased, so map codes must be stored upper-case. For
                    // example, type 3 with opener name "ab:12" gives "3ab12", which is compared as
                    // "3AB12".
                    if(filter.getCardCode().equals(card_code.toUpperCase()))
                    {
                        mapped_to_name = filter.getUserName();

                        // The literal string "null" is treated like an empty card name, so only
                        // the user name is shown.
                        if(!filter.getCardName().equals("null") && filter.getCardName().length() > 0) // last-ditch check for wierd card naming
                        {
                            mapped_to_name += " - ";
                            mapped_to_name += filter.getCardName();
                        }
                    }
                }

                // loop as well to make sure we have a backup map
                if(mapped_to_name == null)
                {
                    // The backup map is searched only when the primary map had no match. Any hit
                    // there is tagged so it shows as coming from the backup.
                    for(CardUserClass filter : backup_carduser_map)
                    {
                        if(filter.getCardCode().equals(card_code.toUpperCase()))
                        {
                            mapped_to_name = filter.getUserName();

                            if(!filter.getCardName().equals("null") && filter.getCardName().length() > 0) // last-ditch check for wierd card naming
                            {
                                mapped_to_name += " - ";
                                mapped_to_name += filter.getCardName();
                            }

                            mapped_to_name += " (Backup)";
                        }
                    }
                }

                // With no mapping, the raw opener name without colons is shown under a protocol
                // label chosen by type.
                if(mapped_to_name != null)
                {
                    holder.txtlockName.setText(String.format("RFID Card/%s", mapped_to_name));
                    holder.txtlockState.setText(historyArrayList.get(position).getName());
                    holder.txttimestamp.setText(timeStamp);
                }
                else
                {
                    if(historyArrayList.get(position).getType() == 1)
                    {
                        holder.txtlockName.setText(String.format("14443A RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 3)
                    {
                        holder.txtlockName.setText(String.format("15693 RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 4)
                    {
                        holder.txtlockName.setText(String.format("FSK RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 5)
                    {
                        holder.txtlockName.setText(String.format("PSK RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 6)
                    {
                        holder.txtlockName.setText(String.format("ASK RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 7)
                    {
                        holder.txtlockName.setText(String.format("FSK Bit RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 8)
                    {
                        holder.txtlockName.setText(String.format("PSK Bit RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 9)
                    {
                        holder.txtlockName.setText(String.format("ASK Bit RFID/%s", temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                }
            }
            else if((historyArrayList.get(position).getType() >= 17) && (historyArrayList.get(position).getType() <= 25))
            {
                // prefix the card code with its card type so it can be matched against the user maps
                String card_code = (((historyArrayList.get(position).getType() - 17 + 1)) + historyArrayList.get(position).getOpenName().replace(":", ""));

                // Attempt types use the prefix type − 16. So attempt type 19 and read type 3 both
                // build "3…" and match the same map entry.
                StringBuilder mapped_to_name = null;

                // now, let's search our carduser_map to find if we have any mappings set up!
                for(CardUserClass filter : carduser_map)
                {
                    if(filter.getCardCode().equals(card_code.toUpperCase()))
                    {
                        mapped_to_name = new StringBuilder(filter.getUserName());

                        if(!filter.getCardName().equals("null") && filter.getCardName().length() > 0) // last-ditch check for wierd card naming
                        {
                            mapped_to_name.append(" - ");
                            mapped_to_name.append(filter.getCardName());
                        }
                    }
                }

                // loop as well to make sure we have a backup map
                if(mapped_to_name == null)
                {
                    for(CardUserClass filter : backup_carduser_map)
                    {
                        if(filter.getCardCode().equals(card_code.toUpperCase()))
                        {
                            mapped_to_name = new StringBuilder(filter.getUserName());

                            if(!filter.getCardName().equals("null") && filter.getCardName().length() > 0) // last-ditch check for wierd card naming
                            {
                                mapped_to_name.append(" - ");
                                mapped_to_name.append(filter.getCardName());
                            }

                            mapped_to_name.append(" (Backup)");
                        }
                    }
                }

                // Mapped attempts get their own label but the same name format as reads.
                if(mapped_to_name != null)
                {
                    holder.txtlockName.setText(String.format("RFID Card Attempt/%s", mapped_to_name.toString()));
                    holder.txtlockState.setText(historyArrayList.get(position).getName());
                    holder.txttimestamp.setText(timeStamp);
                }
                else
                {
                    if(historyArrayList.get(position).getType() == 17)
                    {
                        holder.txtlockName.setText(String.format("14443A %s/%s", resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 19)
                    {
                        holder.txtlockName.setText(String.format("15693 %s/%s", resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 20)
                    {
                        holder.txtlockName.setText(String.format("FSK %s/%s", resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 21)
                    {
                        holder.txtlockName.setText(String.format("PSK %s/%s", resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 22)
                    {
                        holder.txtlockName.setText(String.format("ASK %s/%s", resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 23)
                    {
                        holder.txtlockName.setText(String.format("FSK %s%s/%s", resources.getString(R.string.bit), resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 24)
                    {
                        holder.txtlockName.setText(String.format("PSK %s%s/%s", resources.getString(R.string.bit), resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                    else if(historyArrayList.get(position).getType() == 25)
                    {
                        holder.txtlockName.setText(String.format("ASK %s%s/%s", resources.getString(R.string.bit), resources.getString(R.string.attempt), temp_lockName));
                        holder.txtlockState.setText(historyArrayList.get(position).getName());
                        holder.txttimestamp.setText(timeStamp);
                    }
                }
            }
            else if(historyArrayList.get(position).getType() == 67)
            {
                // keypress unlock: the access code is taken from the first characters of the opener name
                String code;

                // The first three characters of the opener name select the code after colons and
                // zeros are removed. For example, "01:" becomes "1" (master) and "0e:" becomes
                // "e". Any value not listed falls to the unknown code.
                if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("1")) == 0)
                {
                    code = resources.getString(R.string.master_code);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("2")) == 0)
                {
                    code = resources.getString(R.string.supervisor_code);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("3")) == 0)
                {
                    code = resources.getString(R.string.user_code);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("e")) == 0)
                {
                    // when it's an invalid code, nothing is shown for it.
                    code = "";
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("4")) == 0)
                {
                    code = resources.getString(R.string.locker_mode_user_opening_lock);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("5")) == 0)
                {
                    code = resources.getString(R.string.locker_mode_user_didnt_turn_knob_to_locked);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("6")) == 0)
                {
                    code = resources.getString(R.string.locker_mode_administrator_overrode_a_user_code);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("7")) == 0)
                {
                    code = resources.getString(R.string.unlocked_by_switching_to_locker_mode);
                }
                else
                {
                    code = resources.getString(R.string.unknown_unlock_code);
                }

                // An empty code, from the "e" case, leaves the row's texts blank.
                if(!code.equals(""))
                {
                    holder.txtlockName.setText(String.format("%s/%s", resources.getString(R.string.keypress), code));
                    holder.txtlockState.setText(historyArrayList.get(position).getName());
                    holder.txttimestamp.setText(timeStamp);
                }
            }
            else if(historyArrayList.get(position).getType() == 49)
            {
                // Types 49–57 follow the same protocol order as 1–9, offset by 48, with the lock
                // string in the label.
                holder.txtlockName.setText(String.format("14443A %s/%s", resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 51)
            {
                holder.txtlockName.setText(String.format("15693 %s/%s", resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 52)
            {
                holder.txtlockName.setText(String.format("FSK %s/%s", resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 53)
            {
                holder.txtlockName.setText(String.format("PSK %s/%s", resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 54)
            {
                holder.txtlockName.setText(String.format("ASK %s/%s", resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 55)
            {
                holder.txtlockName.setText(String.format("FSK %s%s/%s", resources.getString(R.string.bit), resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 56)
            {
                holder.txtlockName.setText(String.format("PSK %s%s/%s", resources.getString(R.string.bit), resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 57)
            {
                holder.txtlockName.setText(String.format("ASK %s%s/%s", resources.getString(R.string.bit), resources.getString(R.string.lock), temp_lockName));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 68)
            {
                // Shows only the string resource, with no opener detail.
                holder.txtlockName.setText(R.string.locker_mode_timeout_relock);
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 69)
            {
                // keypress lock: the lock code is taken from the first characters of the opener name
                String code;

                // Uses the same three-character decoding as type 67, but only "4" and "6" are
                // known lock codes.
                if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("4")) == 0)
                {
                    code = resources.getString(R.string.locker_mode_locked_by_user);
                }
                else if((historyArrayList.get(position).getOpenName().substring(0, 3).replace(":", "").replace("0", "").compareTo("6")) == 0)
                {
                    code = resources.getString(R.string.locked_by_switching_to_station_mode);
                }
                else
                {
                    code = resources.getString(R.string.unknown_lock_code);
                }

                holder.txtlockName.setText(String.format("%s/%s", resources.getString(R.string.keypress), code));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 0)
            {
                // Unknown and invalid types show the opener name as stored, colons included.
                holder.txtlockName.setText(String.format("%s/%s", resources.getString(R.string.unknown), historyArrayList.get(position).getOpenName()));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if(historyArrayList.get(position).getType() == 255)
            {
                holder.txtlockName.setText(String.format("%s/%s", resources.getString(R.string.explicitly_invalid), historyArrayList.get(position).getOpenName()));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }
            else if((historyArrayList.get(position).getType()) == 65)
            {
                // these entry types are not shown
                view.setVisibility(View.GONE);
            }
            else if((historyArrayList.get(position).getType()) == 70)
            {
                // A GONE row keeps its position in the list. Visibility is restored near the top
                // of getView when the row is reused.
                view.setVisibility(View.GONE);
            }
            else if(historyArrayList.get(position).getType() == 71)
            {
                view.setVisibility(View.GONE);
            }
            else // no known type for this entry
            {
                // Locale.US keeps the raw type code in ASCII digits whatever the device locale.
                // For example, type 90 shows as "(90)" followed by the opener name.
                holder.txtlockName.setText(String.format(Locale.US, "%s/(%d)%s", resources.getString(R.string.not_specified), historyArrayList.get(position).getType(), historyArrayList.get(position).getOpenName()));
                holder.txtlockState.setText(historyArrayList.get(position).getName());
                holder.txttimestamp.setText(timeStamp);
            }

            // shorten the name with an ellipsis when it is wider than the screen
            WindowManager window_manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // The limit is the screen width, not the row width, so text can still overflow a row
            // narrower than the screen.
            Point size = new Point();
            // Without a window manager the name is left untrimmed.
            if(window_manager != null)
            {
                window_manager.getDefaultDisplay().getSize(size);

                // create a Rect to measure the ellipsis
                Rect rect = new Rect();

                // grab a paint object from the text to measure it
                Paint ellipsis_paint = holder.txtlockName.getPaint();

                // measure the width of the ellipsis
                ellipsis_paint.getTextBounds("…", 0, 1, rect);
                int ellipsis_width = rect.width();

                Rect bounds = new Rect();
                Paint paint = holder.txtlockName.getPaint();
                paint.getTextBounds(holder.txtlockName.getText().toString(), 0, holder.txtlockName.getText().toString().length(), bounds);

                // get text length
                int width = bounds.width();

                // Trimming starts only when the text is wider than the screen, and it stops 10 px
                // short of the screen edge including the ellipsis. For example, on a 1080 px
                // screen with a 30 px ellipsis, text is cut until it measures at most 1040 px.
                if(width > size.x)
                {
                    // drop one character at a time until the text and the ellipsis fit
                    while(width + ellipsis_width > size.x - 10)
                    {
                        // Each pass drops one character and re-measures, so the cost grows with
                        // the number of characters removed.
                        holder.txtlockName.setText(holder.txtlockName.getText().toString().substring(0, holder.txtlockName.getText().toString().length() - 1));

                        // keep re-measuring
                        paint.getTextBounds(holder.txtlockName.getText().toString(), 0, holder.txtlockName.getText().toString().length(), bounds);

                        width = bounds.width();
                    }

                    // The ellipsis is appended only after trimming, using the width reserved for
                    // it in the loop.
                    holder.txtlockName.setText(String.format("%s…", holder.txtlockName.getText().toString()));
                }
            }
        return view;
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids change whenever rows shift.
        return position;
    }
}
