/*
 * Shows a month grid of day buttons from which the user picks an expiry date, kept in the static
 * mExpiryDate as a dd-MM-yyyy string together with mExpiryLastNotification. The fragment takes
 * that date from the launching intent or from saved state, builds a GridCellAdapter for the
 * current month in onCreateView, and replaces the adapter each time the previous or next arrow
 * moves mActualMonth and mActualYear. The adapter encodes every cell as day, kind, month and year
 * joined by hyphens, and getView decodes that string to set the text, color, tag and click
 * handling. Picking a day highlights it, records the date and, after a short delay, moves
 * SetExpiryDate's pager. On every resume the fragment may ask for the unlock combination, and it
 * finishes the activity when that is not granted.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briremex.helpers.DateUtils;
import com.briremex.helpers.LanguageUtils;
import com.briremex.helpers.SettingsUtils;
import com.briremex.helpers.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ExpiryDateFragmentCalendar extends Fragment implements View.OnClickListener {

    private final String TAG = "SD " + ExpiryDateFragmentCalendar.class.getSimpleName();

    private Context mContext;
    private Activity mActivity;
    private LanguageUtils mLanguageUtils;
    private Calendar mCalendar;
    private GridCellAdapter mGridCellAdapter;
    private GridView mGridView; // Griglia dove sono disposti i giorni
    private TextView mCurrentMonthText; // Indica il mese attuale
    /**
     * mActualMonth is 1-based (1 = January), unlike Calendar.MONTH, so every index into the month
     * arrays subtracts one.
     */
    private int mActualMonth, // Mese attualmente visualizzato
            mActualYear, // Anno attualmente visualizzato
            mNumberOfDaysOfMonth[]; // Giorni di ciascun mese
    private String[] mDescriptionMonths, // Descrizione dei mesi
            mDescriptionDays; // Descrizione dei giorni
    /**
     * Static, so it is shared by every instance. getView compares it with cell tags, so it has to
     * keep the dd-MM-yyyy form those tags use.
     */
    public static String mExpiryDate = null; // Salva la data precedentemente selezionata
    public static String mExpiryLastNotification;
    private Bundle mExpiryDateParam = null; // Parametri della scadenza
    /**
     * Request code that onActivityResult matches to recognise the result of the unlock screen.
     */
    private final int SBLOCK = 1;
    public static int EXIT_REQUESTED = 0; // Indica se l'utente ha richiesto l'uscita dall'app

    /*******************************************************************************************************************
     * Override dei metodi della superclasse
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mActivity = activity;
        mLanguageUtils = new LanguageUtils(mContext, ExpiryDateFragmentCalendar.class, SettingsUtils.loadLanguage());
        // Translation keys 8 to 19 fill January to December in order, so index 0 here lines up
        // with Calendar.JANUARY.
        mDescriptionMonths = new String[] {
                mLanguageUtils.loadTraduction(8), mLanguageUtils.loadTraduction(9),
                mLanguageUtils.loadTraduction(10), mLanguageUtils.loadTraduction(11),
                mLanguageUtils.loadTraduction(12), mLanguageUtils.loadTraduction(13),
                mLanguageUtils.loadTraduction(14), mLanguageUtils.loadTraduction(15),
                mLanguageUtils.loadTraduction(16), mLanguageUtils.loadTraduction(17),
                mLanguageUtils.loadTraduction(18), mLanguageUtils.loadTraduction(19),
        };
        // Keys 1 to 7 fill the weekday names; setDays indexes this array with DAY_OF_WEEK minus
        // one, where Sunday gives 0.
        mDescriptionDays = new String[] {
                mLanguageUtils.loadTraduction(1), mLanguageUtils.loadTraduction(2),
                mLanguageUtils.loadTraduction(3), mLanguageUtils.loadTraduction(4),
                mLanguageUtils.loadTraduction(5), mLanguageUtils.loadTraduction(6),
                mLanguageUtils.loadTraduction(7)
        };
        mNumberOfDaysOfMonth = new int[] {
                31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
        };
        // mExpiryDate is static, so it is cleared on every attach. It is then set only when the
        // launching intent carries an "expiryDate" bundle; a recreated fragment takes back its own
        // in onCreate.
        mExpiryDate = null;
        // The bundle is optional. When it is absent, mExpiryDate stays null and
        // mExpiryLastNotification keeps whatever static value it already had.
        mExpiryDateParam = activity.getIntent().getBundleExtra("expiryDate");
        if (mExpiryDateParam != null) {
            mExpiryDate = mExpiryDateParam.getString("date");
            mExpiryLastNotification = mExpiryDateParam.getString("lastNotification");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated (e.g. on rotation): the day picked, not the intent's
        if (savedInstanceState != null) {
            mExpiryDate = savedInstanceState.getString("date");
            mExpiryLastNotification = savedInstanceState.getString("lastNotification");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so that onCreate in a recreated fragment restores the day picked
        // here, and not the one from the intent.
        outState.putString("date", mExpiryDate);
        outState.putString("lastNotification", mExpiryLastNotification);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = null;
        // Root container
        if (container == null)
            return null;
        // Gonfiaggio del layout
        mView = inflater.inflate(R.layout.fragment_expiry_date_calendar, container, false);
        // Inizializza il calendario
        mCalendar = Calendar.getInstance(Locale.ITALY);
        // Return 0 --> January ... 11 --> December
        mActualMonth = mCalendar.get(Calendar.MONTH) + 1;
        // The grid always opens on today's month. A previously chosen date only changes which cell
        // is highlighted, so it shows only when it falls in the month on screen.
        mActualYear = mCalendar.get(Calendar.YEAR);
        // Bottone per tornare al mese precedente
        ImageView mPrevMonth = (ImageView) mView.findViewById(R.fragmentExpiryDateCalendar.prevMonth);
        mPrevMonth.setOnClickListener(this);
        // Mese corrente visualizzato
        mCurrentMonthText = (TextView) mView.findViewById(R.fragmentExpiryDateCalendar.currentMonth);
        mCurrentMonthText.setText(mDescriptionMonths[mActualMonth-1]);
        // Bottone per passare al mese successivo
        ImageView mNextMonth = (ImageView) mView.findViewById(R.fragmentExpiryDateCalendar.nextMonth);
        mNextMonth.setOnClickListener(this);
        // Imposta le lingue dei giorni della settimana
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerSunday))
                .setText(mLanguageUtils.loadTraduction(20));
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerMonday))
                .setText(mLanguageUtils.loadTraduction(21));
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerTuesday))
                .setText(mLanguageUtils.loadTraduction(22));
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerWednesday))
                .setText(mLanguageUtils.loadTraduction(23));
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerThursday))
                .setText(mLanguageUtils.loadTraduction(24));
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerFriday))
                .setText(mLanguageUtils.loadTraduction(25));
        ((TextView) mView.findViewById(R.fragmentExpiryDateCalendar.headerSaturday))
                .setText(mLanguageUtils.loadTraduction(26));
        // Gridview dove sono disposti i numeri dei vari giorni
        mGridView = (GridView) mView.findViewById(R.fragmentExpiryDateCalendar.calendar);
        // Adattatore per ogni giorno da visualizzare nella griglia
        mGridCellAdapter = new GridCellAdapter(mActualMonth, mActualYear, true);
        // The constructor already fills the whole cell list; passing true disables the days of
        // today's month that come before today.
        mGridCellAdapter.notifyDataSetChanged();
        mGridView.setAdapter(mGridCellAdapter);
        return mView;
    }

    /**
     * Rebuilds the grid for a 1-based month and year with a fresh adapter, which starts with no
     * highlighted cell. The header text is taken from mActualMonth and not from the parameter, so
     * callers update that field before calling.
     */
    private void setGridCellAdapterToDate(int monthToSet, int yearToSet) {
        mGridCellAdapter = new GridCellAdapter(monthToSet, yearToSet, true);
        // The day of month is carried over while the month and year change; a lenient Calendar
        // rolls an overflowing day forward, e.g. the 31st set into a 30-day month resolves to the
        // 1st of the following month.
        mCalendar.set(yearToSet, monthToSet - 1, mCalendar.get(Calendar.DAY_OF_MONTH));
        mCurrentMonthText.setText(mDescriptionMonths[mActualMonth-1]);
        mGridCellAdapter.notifyDataSetChanged();
        mGridView.setAdapter(mGridCellAdapter);
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag chooses the direction. A tag that matches neither string leaves
        // month and year unchanged but still rebuilds the grid.
        String mTag = (String) v.getTag();
        if (mTag.equals("previousMonth")) {
            // Going back from January wraps to December of the previous year, e.g. 1/2024 becomes
            // 12/2023.
            if (mActualMonth <= 1) {
                mActualMonth = 12;
                --mActualYear;
            } else {
                --mActualMonth;
            }
        }
        if (mTag.equals("nextMonth")) {
            // Going forward from December wraps to January of the next year, e.g. 12/2024 becomes
            // 1/2025.
            if (mActualMonth > 11) {
                mActualMonth = 1;
                ++mActualYear;
            } else {
                ++mActualMonth;
            }
        }
        setGridCellAdapterToDate(mActualMonth, mActualYear);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Controllare se l'app deve essere bloccata automaticamente
        SettingsUtils.checkAutomaticBlock();
        // Controllare se l'app è bloccata
        checkBlock();
    }

    private void checkBlock() {
        // Starts the unlock screen with scope "sblock" only when the settings report the app as
        // blocked; otherwise nothing happens.
        if (SettingsUtils.isBlocked()) {
            // Se l'app è stata bloccata richiedere la combinazione SBlock
            Intent mIntent = new Intent(mContext, SblockCombination.class);
            mIntent.putExtra("scope", "sblock");
            // Calling the fragment's own startActivityForResult sends the result back to this
            // fragment's onActivityResult.
            startActivityForResult(mIntent, SBLOCK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SBLOCK request is handled; any other request code is ignored.
        switch(requestCode) {
            case (SBLOCK) : {
                if(resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Applicazione sbloccata");
                } else {
                    // Any result other than RESULT_OK, such as RESULT_CANCELED when the unlock
                    // screen is left without unlocking, sets EditElement's exit flag before the
                    // hosting activity is finished.
                    EditElement.EXIT_REQUESTED = 1;
                    mActivity.finish();
                }
                break;
            }
        }
    }

    /*******************************************************************************************************************
     * Sottoclasse
     */
    public class GridCellAdapter extends BaseAdapter implements View.OnClickListener{
        /**
         * Calendar.DAY_OF_WEEK is 1 for Sunday, so subtracting this gives a 0-based column with
         * Sunday first. It also turns a 0-based loop index into a day number.
         */
        private static final int DAY_OFFSET = 1;
        /**
         * One string per grid cell in display order, each formed as day-KIND-month-year with a
         * two-digit day and month, e.g. 05-REST-03-2024; KIND is CURRENT, REST, OTHER or DISABLE.
         */
        private List<String> mList;
        private int mCurrentDayOfMonth, mCurrentWeekDay, mCurrentMonth, mCurrentYear;
        /**
         * The button that was highlighted last, kept so the next selection can restore its
         * background.
         */
        private View mViewOfSelectedDay;

        /**
         * Stores today's date in the fields before calling setDays, which compares every cell with
         * them to mark today and the past days.
         */
        public GridCellAdapter(int monthToSet, int yearToSet, boolean removePastDays) {
            mList = new ArrayList<>();
            // Utilizzato per visualizzare la data e l'ora correnti
            Calendar mCalendar = Calendar.getInstance(Locale.ITALY);
            // Imposta tutti i campi correnti del calendario
            setCurrentDayOfMonth(mCalendar.get(Calendar.DAY_OF_MONTH)); // Giorno del mese corrente
            // setDays later overwrites this with the column of the first day of the month on
            // screen.
            setCurrentWeekDay(mCalendar.get(Calendar.DAY_OF_WEEK)); // Giorno della settimana corrente
            // Stored 1-based; setDays subtracts one before comparing it with its own 0-based
            // month.
            setCurrentMonth(mCalendar.get(Calendar.MONTH) + 1);
            setCurrentYear(mCalendar.get(Calendar.YEAR));
            setDays(monthToSet, yearToSet, removePastDays);
        }

        public View getViewOfSelectedDay() {
            return mViewOfSelectedDay;
        }

        public void setViewOfSelectedDay(View viewOfSelectedDay) {
            this.mViewOfSelectedDay = viewOfSelectedDay;
        }

        /**
         * These three lookups take 0-based month or weekday indexes, as Calendar uses.
         */
        private String getMonthAsString(int i) {
            return mDescriptionMonths[i];
        }

        private String getWeekDayAsString(int i) {
            return mDescriptionDays[i];
        }

        private int getNumberOfDaysOfMonth(int i) {
            return mNumberOfDaysOfMonth[i];
        }

        @Override
        public String getItem(int position) { // Restituisce il giorno nella posizione indicata
            return mList.get(position);
        }

        @Override
        public int getCount() { // Restituisce il numero di giorni
            return mList.size();
        }

        public int getCurrentDayOfMonth() {
            return mCurrentDayOfMonth;
        }

        private void setCurrentDayOfMonth(int currentDayOfMonth) {
            this.mCurrentDayOfMonth = currentDayOfMonth;
        }
        public void setCurrentWeekDay(int currentWeekDay) {
            this.mCurrentWeekDay = currentWeekDay;
        }
        public int getCurrentWeekDay() {
            return mCurrentWeekDay;
        }

        public void setCurrentMonth(int currentMonth) {
            this.mCurrentMonth = currentMonth;
        }
        public void setCurrentYear(int currentYear) {
            this.mCurrentYear = currentYear;
        }
        public int getCurrentMonth() {
            return mCurrentMonth;
        }
        public int getCurrentYear() {
            return mCurrentYear;
        }

        // Imposta tutti i giorni del mese da visualizzare
        private void setDays(int current_month, int current_year, boolean remove_past_days) {
            Log.d(TAG, "Mese da visualizzare = " + current_month + "  | Anno da visualizzare = " + current_year);
            // Trova il nome del mese corrente
            int month = current_month-1;
            String current_month_name = getMonthAsString(month);
            int daysInMonth = getNumberOfDaysOfMonth(month);
            Log.d(TAG, current_month_name + " ha " + daysInMonth + " giorni");
            // Inizializza il calendario Gregoriano
            GregorianCalendar mGregorianCalendar = new GregorianCalendar(current_year, month, 1);
            Log.d(TAG, "Calendario Gregoriano: " + mGregorianCalendar.getTime().toString());
            // Calcola il numero di giorni liberi visualizzati del mese precedente
            int previous_month, previous_year, next_month, next_year;
            int daysInPreviousMonth;
            // December wraps forward: next month is January of the following year.
            if (month == Calendar.DECEMBER) {
                // For December, the previous month is November of the same year.
                previous_month = month - 1;
                daysInPreviousMonth = getNumberOfDaysOfMonth(previous_month);
                next_month = Calendar.JANUARY;
                previous_year = current_year;
                next_year = current_year + 1;
            } else {
                // January wraps back: previous month is December of the previous year.
                if (month == Calendar.JANUARY) {
                    previous_month = Calendar.DECEMBER;
                    previous_year = current_year - 1;
                    next_year = current_year;
                    daysInPreviousMonth = getNumberOfDaysOfMonth(previous_month);
                    next_month = Calendar.FEBRUARY;
                } else {
                    previous_month = month - 1;
                    next_month = month + 1;
                    next_year = current_year;
                    previous_year = current_year;
                    daysInPreviousMonth = getNumberOfDaysOfMonth(previous_month);
                }
            }
            // The table holds 28 for February, so a March after a leap February fills from the 29th.
            if (previous_month == Calendar.FEBRUARY && mGregorianCalendar.isLeapYear(previous_year))
                ++daysInPreviousMonth;
            Log.d(TAG, "Anno precedente: " + previous_year + " | Mese precedente = " + previous_month +
                    " | Mese successivo = " + next_month + " | Anno successivo = " + next_year);
            // Trova il giorno di calendario per il primo giorno di questo mese
            mCurrentWeekDay = mGregorianCalendar.get(Calendar.DAY_OF_WEEK) - DAY_OFFSET;
            // With Sunday first, the number of leading cells equals the column of the 1st. For
            // example, 1 March 2024 is a Friday, DAY_OF_WEEK 6, which gives 5 cells.
            int leadingSpaces = mCurrentWeekDay;
            Log.d(TAG, "Primo giorno del mese è '" + getWeekDayAsString(mCurrentWeekDay) + "'");
            Log.d(TAG, "Giorni visualizzati del mese precedente: " + leadingSpaces);
            Log.d(TAG, "Numero di giorni nel mese precedente: " + daysInPreviousMonth);
            // The leap day is added for February itself; the earlier check only covered February
            // as the previous month.
            if (mGregorianCalendar.isLeapYear(mGregorianCalendar.get(Calendar.YEAR))
                    && month == Calendar.FEBRUARY) { // Dice se l'anno specificato è bisestile
                ++daysInMonth; // Se è bisestile il nuovo numero di giorni è +1
            }
            // Trova i giorni del mese precedente visualizzati
            for (int i = 0; i < leadingSpaces; i++) {
                Log.d(TAG, "Giorno lasciato in bianco " +
                        StringUtils.fillZero(String.valueOf((daysInPreviousMonth - leadingSpaces + DAY_OFFSET) + i), 2) +
                        getMonthAsString(previous_month));
                // The leading cells count up to the previous month's last day. With 29 days and 5
                // cells they are 25 to 29 (29 - 5 + 1 + i). They are DISABLE only when past days
                // are removed and the shown month is today's month; otherwise they are OTHER.
                mList.add(StringUtils.fillZero(String.valueOf((daysInPreviousMonth - leadingSpaces + DAY_OFFSET) + i), 2)
                        + ((remove_past_days && month == (getCurrentMonth() - 1)
                        && current_year == getCurrentYear()) ? "-DISABLE-" : "-OTHER-")
                        + StringUtils.fillZero(Integer.toString(previous_month + 1),2) + "-"
                        + previous_year);
            }
            // Trova i rimanenti giorni del mese corrente
            for (int i = 1; i <= daysInMonth; i++) {
                Log.d(TAG, "Visualizzato " + StringUtils.fillZero(String.valueOf(i),2) + " "
                        + getMonthAsString(month) + " " + current_year);
                // Today is CURRENT whatever remove_past_days says.
                if (i == getCurrentDayOfMonth() && month == (getCurrentMonth()-1)
                        && current_year == getCurrentYear()) {
                    mList.add(StringUtils.fillZero(String.valueOf(i),2)
                            + "-CURRENT-"
                            + StringUtils.fillZero(Integer.toString(month + 1),2) + "-" + current_year);
                } else {
                    // Days of today's month that come before today become DISABLE when past days
                    // are removed; every other day is REST, and that includes every day of any
                    // other month.
                    mList.add(StringUtils.fillZero(String.valueOf(i),2)
                            + ((i < getCurrentDayOfMonth() && remove_past_days
                            && month == (getCurrentMonth()-1)
                            && current_year == getCurrentYear()) ? "-DISABLE-" : "-REST-")
                            + StringUtils.fillZero(Integer.toString(month + 1),2) + "-" + current_year);
                }
            }
            // Trova il numero dei giorni del mese successivo visualizzati
            int daysOfNextMonth = 0;
            // mList.size() is read again on every pass and grows with each add, so the loop pads
            // until the size is a multiple of seven. March 2024 has 5 + 31 = 36 cells, remainder
            // 1, so six days of April are added to reach 42. A list whose size is already a
            // multiple of seven gets none.
            for (int i = 0; i < mList.size() % 7; i++) {
                mList.add(StringUtils.fillZero(String.valueOf(i+1),2)
                        + "-OTHER-"
                        + StringUtils.fillZero(Integer.toString(next_month + 1),2) + "-" + next_year);
                ++daysOfNextMonth;
            }
            Log.d(TAG, "Visualizzo " + daysOfNextMonth + " giorno/i del mese di "
                    + getMonthAsString(next_month));
        }

        private void findNumberOfEventsPerMonth(int year, int month) {

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when none is given.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.layout_calendar_day_gridcell, parent, false);
            }
            // Cella del giorno
            Button mGridcell = (Button) row.findViewById(R.layoutCalendarDay.calendarDayGridcell);
            // Separa l'elemento sfruttando il -
            String[] mDayData = mList.get(position).split("-");
            // Splitting on '-' gives day, kind, month and year in that order, because none of the
            // kind words contains a hyphen. Day and month are padded again so the tag keeps the
            // dd-MM-yyyy form.
            String mDay = StringUtils.fillZero(mDayData[0], 2);
            String mDayColor = mDayData[1];
            String mMonth = StringUtils.fillZero(mDayData[2], 2);
            String mYear = mDayData[3];
            // Days 10 to 31 never start with 0, so only single-digit days lose their zero: 05
            // shows as 5.
            if (mDay.startsWith("0"))
                mGridcell.setText(mDay.replace("0", ""));
            else
                mGridcell.setText(mDay);
            // The tag is the date that onClick stores and the key compared with mExpiryDate below.
            mGridcell.setTag(mDay + "-" + mMonth + "-" + mYear);
            if (mDayColor.equals("CURRENT")) {
                mGridcell.setTextColor(android.graphics.Color.CYAN);
                mGridcell.setTypeface(null, Typeface.BOLD);
                mGridcell.setOnClickListener(this);
            }
            if (mDayColor.equals("OTHER")) {
                mGridcell.setTextColor(android.graphics.Color.LTGRAY);
                mGridcell.setOnClickListener(this);
            }
            if (mDayColor.equals("REST")) {
                mGridcell.setTextColor(android.graphics.Color.WHITE);
                mGridcell.setOnClickListener(this);
            }
            // Past days are drawn gray and, unlike the other kinds, are not given this adapter as
            // their click listener.
            if (mDayColor.equals("DISABLE")) {
                mGridcell.setTextColor(android.graphics.Color.GRAY);
            }
            // Colora di blu il giorno precedentemente scelto dall'utente
            if (mExpiryDate != null && (mDay + "-" + mMonth + "-" + mYear).equals(mExpiryDate))
                setDayGridCellBackground(mGridcell);
            return row;
        }

        @Override
        public void onClick(View view) {
            // The highlight is applied first so the color change is visible during the delay
            // below.
            setDayGridCellBackground(view);
            String mDate = (String) view.getTag();
            // Kept in the static field so getView highlights this day again when the grid is
            // rebuilt, and so onSaveInstanceState saves it.
            mExpiryDate = mDate;
            // Fissa che l'ultima notifica è stata inviata nella data corrente
            mExpiryLastNotification = DateUtils.getCurrentDate();
            Log.d(TAG, "Click su " + mDate);
            // The parse only feeds the log; if it fails, the error is logged and the selection
            // still stands.
            try {
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Date mParsedDate = mSimpleDateFormat.parse(mDate);
                Log.d(TAG, "Data convertita: " + mParsedDate.toString());
            } catch (ParseException error) {
                Log.e(TAG, error.getMessage());
            }
            // Aggiungi un ritardo per mostrare il cambiamento di colore
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 500 ms the pager scrolls, with animation, to its item at index 1.
                    SetExpiryDate.mPager.setCurrentItem(1, true);
                }
            }, 500);
        }

        public void setDayGridCellBackground(View view) {
            // Restores the background of the button highlighted before, then paints the given one,
            // so within one adapter only one cell is highlighted at a time.
            Button mClickedDay = (Button) view;
            // Reimposta lo sfondo del giorno precedentemente selezionato
            if (getViewOfSelectedDay() != null) {
                getViewOfSelectedDay().setBackgroundResource(R.layout.layout_calendar_day_button);
            }
            setViewOfSelectedDay(mClickedDay);
            mClickedDay.setBackgroundColor(Color.parseColor("#589fcf"));
        }
    }
}
