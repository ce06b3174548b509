/*
 * Feeds a navigation drawer list whose rows are the DrawerItem constants in declaration order, so
 * a list position is a constant's ordinal. getView picks a row builder by view type. Navigation
 * rows get an icon and a title, and are highlighted when they equal selectedItem. Filterable rows
 * become checkboxes bound to the importance mask held by the Calendar singleton. Ticking a
 * checkbox rewrites that mask, runs ImportanceSyncer and redraws, onFragmentChanged moves the
 * highlight, and a publish on PUMP_CALENDAR_FILTER invalidates the list so the checkboxes reread
 * the mask.
 */
package app.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.events.AlertsFragment;
import app.events.EventsFragment;
import app.events.SettingsFragment;
import app.events.StyleInjectFragment;

import java.util.Objects;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.Publisher;

import widget.calendar.ImportanceSyncer;

public final class CalendarDrawerAdapter extends BaseAdapter implements Publisher.PublishHandler {
    public static final Companion Companion = new Companion();
    private final Context context;
    /**
     * Starts on Calendar and changes only through setSelectedItem; bindNavigationView compares
     * each row's item against it by identity to choose the active background and icon tint.
     */
    private DrawerItem selectedItem = DrawerItem.Calendar;

    public CalendarDrawerAdapter(Context context) {
        this.context = context;
        // Publishes on PUMP_CALENDAR_FILTER arrive in Callback, so mask changes made elsewhere in
        // the program also refresh these checkboxes.
        Publisher.subscribe(Publisher.PUMP_CALENDAR_FILTER, this);
    }

    /*
    * Вью пункта фильтра важности с чекбоксом
    * */
    private View bindFilterView(int position, View view, ViewGroup parent) {
        Resources resources = context.getResources();

        if (view == null) {
            // Inflated only when there is no recycled view; because getViewTypeCount and
            // getItemViewType separate the two layouts, a recycled view arriving here already has
            // the checkbox layout.
            view = View.inflate(parent.getContext(), R.layout.record_drawer_check, null);
        }

        DrawerItem item = DrawerItem.Companion.fromPosition(position);

        // Инициализируем чекбокс

        CheckBox checkBox = view.findViewById(R.id.drawer_name);
        checkBox.setText(item.getTitleRes());

        // Цвета для знчачков
        switch (item.getId()) {
            // Only the four filterable items reach this method, and each has a case, so a recycled
            // checkbox always gets its tint overwritten. Holidays use eventLow, while the Low row
            // uses eventLowContrast.
            case R.id.opt_high:
                checkBox.setButtonTintList(resources.getColorStateList(R.color.eventHigh));
                break;
            case R.id.opt_mid:
                checkBox.setButtonTintList(resources.getColorStateList(R.color.eventMid));
                break;
            case R.id.opt_low:
                checkBox.setButtonTintList(resources.getColorStateList(R.color.eventLowContrast));
                break;
            case R.id.opt_holidays:
                checkBox.setButtonTintList(resources.getColorStateList(R.color.eventLow));
                break;
        }

        // Вытащим из настроек данные фильтрации
        int filter = Calendar.Companion.getInstance().getImportanceMask();

        // Необходимо сбросить слушатель, чтоб не вызвать лишних событий
        checkBox.setOnCheckedChangeListener(null);

        // В зависимости от того, фильтруем или нет этот пункт меню, ставим или снимаем галку
        checkBox.setChecked((filter & importanceBit(item.getId())) != 0);

        // The lambda captures this row's item, so a toggle writes the bit of the item shown now.
        // Attaching it after setChecked keeps the programmatic check from calling
        // setImportanceEnabled, and replacing the old listener stops a recycled view from writing
        // the bit of the row it showed before.
        checkBox.setOnCheckedChangeListener((checkbox, isChecked) -> {
            // Изменить маску важности
            setImportanceEnabled(item.getId(), isChecked);
        });

        // No constant uses the five-argument constructor, so hasSeparator is false for every item
        // and this line always hides the separator.
        view.findViewById(R.id.separator).setVisibility(item.hasSeparator() ? View.VISIBLE : View.GONE);

        return view;
    }

    /*
        * Навигационное меню
        * Вызывается из getView
        * */
    private View bindNavigationView(int position, View view, ViewGroup parent) {
        DrawerItem item = DrawerItem.Companion.fromPosition(position);

        Resources resources = context.getResources();

        // Разделитель
        if (item.getId() == R.id.menu_events_showed_sep) {
            // The EventsShowed header is inflated fresh on every call and ignores convertView. It
            // takes this path, view type 0, because it is not filterable.
            return View.inflate(parent.getContext(), R.layout.menu_sep_events_showed, null);
        }

        // Подготавливаем вью, если её нет
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.record_drawer_item, null);
        }

        // Устанавливаем свойства пункта меню
        // Иконка
        ImageView icon = view.findViewById(R.id.drawer_icon);
        // Filter constants pass 0 as their icon but never get here: EventsShowed returns above,
        // and the rest are type 1.
        icon.setImageResource(item.getIconRes());


        // Формируем текст
        TextView name = view.findViewById(R.id.drawer_name);
        name.setText(item.getTitleRes());

        // Активный пункт меню
        if (item == selectedItem) {
            view.setBackgroundResource(R.color.drawer_background_active);
            icon.setImageTintList(resources.getColorStateList(R.color.menu_active_color));
        } else {
            // Both the background and the tint must be reset here; otherwise a view recycled from
            // the active row would stay highlighted.
            view.setBackgroundResource(R.color.drawer_background_normal);
            icon.setImageTintList(null);
        }

        // Показываем или скрываем разделитель
        view.findViewById(R.id.separator).setVisibility(item.hasSeparator() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Количество пунктов построение меню
     **/
    @Override
    public int getCount() {
        // One row per constant, with the header and the filters included; positions 0 to count
        // minus 1 map to ordinals through fromPosition.
        return DrawerItem.values().length;
    }

    @Override
    public Object getItem(int position) {
        // fromPosition returns null for a position outside the list, and requireNonNull turns that
        // into a NullPointerException.
        return Objects.requireNonNull(DrawerItem.Companion.fromPosition(position));
    }

    @Override
    public long getItemId(int position) {
        DrawerItem item = DrawerItem.Companion.fromPosition(position);
        // Returns the item's resource id rather than the position; for example, position 1 is
        // Alerts and yields R.id.page_alerts.
        return item.getId();
    }

    /**
     * Метод вызывается когда необходимо узнать, какой тип вью будет для текущего айтема
     */
    @Override
    public int getItemViewType(int position) {
        DrawerItem item = DrawerItem.Companion.fromPosition(position);
        // Holiday, Low, Mid and High are type 1; every other constant, including the EventsShowed
        // header, is type 0.
        return item.isFilterable() ? 1 : 0;
    }

    /**
     * Определяет количество возможных типов: 0 - навигационный список, 1 - чекбоксы фильтрации
     */
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, because the list recycles views per
        // type, using types 0 to this count minus 1.
        return 2;
    }

    /*
    * Подготовка вью
    * */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is only a fallback, since getItemViewType returns just 0 or 1 and one of the
        // two cases always replaces it.
        View result = convertView;
        int type = getItemViewType(position);
        switch (type){
            case 0:
                result = bindNavigationView(position, convertView, parent);
                break;
            case 1:
                result = bindFilterView(position, convertView, parent);
                break;
        }
        return result;
    }

    // Важность

    private int importanceBit(int id) {
        // Maps a filter option id to its bit in Calendar's importance mask.
        switch (id) {
            case R.id.opt_high:
                return Calendar.IMPORTANCE_HIGH_MASK;
            case R.id.opt_mid:
                return Calendar.IMPORTANCE_MID_MASK;
            case R.id.opt_low:
                return Calendar.IMPORTANCE_LOW_MASK;
            case R.id.opt_holidays:
                return Calendar.IMPORTANCE_HOLIDAY_MASK;
        }

        // Any other id gets 0, which shows the box as unchecked and leaves the mask as it was in
        // setImportanceEnabled, since mask | 0 and mask & ~0 both equal mask.
        return 0;
    }

    /**
     * Включает или отключает фильтр
     */
    private void setImportanceEnabled(int optionId, boolean enabled) {
        Calendar calendar = Calendar.Companion.getInstance();
        // Reads the mask from the singleton on every toggle instead of caching it, so the new
        // value builds on whatever was stored last, including changes made elsewhere.
        int mask = calendar.getImportanceMask();
        int bit = importanceBit(optionId);
        // Changes only this option's bit. For example, with the High and Low bits set, enabling
        // Mid gives High, Mid and Low, and Holiday keeps its state.
        mask = enabled ? (mask | bit) : (mask & ~bit);
        calendar.setImportanceMask(mask);

        new ImportanceSyncer().sync(context);
        // Rebinds every row so that all checkboxes show the stored mask.
        notifyDataSetChanged();
    }

    /**
     * Подстраиваем выпадающий список при изменении вкладок и тем самым выделяем активный пункт меню
     *
     * @param frag - класс конкретного фрагмента
     */
    public void onFragmentChanged(Class frag) {
        // Only these four fragment classes change the selection; any other class leaves it as it
        // is, and TradersCommunity is never selected here. A null frag throws NullPointerException
        // from equals.
        if (frag.equals(EventsFragment.class)) {
            setSelectedItem(DrawerItem.Calendar);
        } else if (frag.equals(AlertsFragment.class)) {
            setSelectedItem(DrawerItem.Alerts);
        } else if (frag.equals(StyleInjectFragment.class)) {
            setSelectedItem(DrawerItem.Trade);
        } else if (frag.equals(SettingsFragment.class)) {
            setSelectedItem(DrawerItem.Settings);
        }
    }

    /*
    * Выбор пункта меню
    * Вызывается из onFragmentChanged
    * */
    private void setSelectedItem(DrawerItem item) {
        // Skips the redraw when the item is already selected.
        if (item == selectedItem) return;

        selectedItem = item;
        notifyDataSetChanged();
    }

    /**
     * Refreshes filter menu if filter has been changed from an other part of the program
     *
     * @param arg1 the published arg1
     * @param arg2 the published arg2
     */
    @Override
    public void Callback(int arg1, final int arg2, Object object) {
        // Ignores both ints and the object; invalidating makes the list rebuild its rows, so
        // bindFilterView reads the mask again.
        notifyDataSetInvalidated();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /*
    * enum для всех типов пунктов меню
    * */
    public enum DrawerItem {
        // Пункты меню
        Calendar(R.drawable.ic_menu_calendar, R.string.events, R.id.page_calendar),
        Alerts(R.drawable.ic_menu_alarms, R.string.alerts, R.id.page_alerts),
        Trade(R.drawable.ic_menu_trade, R.string.trade, R.id.page_trade),
        TradersCommunity(R.drawable.ic_menu_mql5, R.string.menu_traders_community, R.id.page_traders_community),
        Settings(R.drawable.ic_menu_settings, R.string.settings, R.id.page_settings),

        // Фильтры событий
        EventsShowed(0, R.string.importance, R.id.menu_events_showed_sep),
        /**
         * Drawer position equals ordinal, so reordering constants reorders rows. Here EventsShowed
         * is row 5, Holiday row 6 and High row 9.
         */
        Holiday(0, R.string.importance_holiday, R.id.opt_holidays, true),
        Low(0, R.string.importance_low, R.id.opt_low, true),
        Mid(0, R.string.importance_mid, R.id.opt_mid, true),
        High(0, R.string.importance_high, R.id.opt_high, true);

        private final int iconRes;
        private final int titleRes;
        private final int id;
        private final boolean filterable;
        private final boolean separated;

        /**
         * Three-argument constants are not filterable; the four-argument form sets filterable;
         * none sets separated.
         */
        private DrawerItem(int iconRes, int titleRes, int id) {
            this(iconRes, titleRes, id, false);
        }

        private DrawerItem(int iconRes, int titleRes, int id, boolean filterable) {
            this(iconRes, titleRes, id, filterable, false);
        }

        private DrawerItem(int iconRes, int titleRes, int id, boolean filterable, boolean separated) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.id = id;
            this.filterable = filterable;
            this.separated = separated;
        }

        public static final Companion Companion = new Companion();

        /**
         * Поиск пункта меню по его позиции
         */
        public static final class Companion {
            private Companion() {
            }

            public DrawerItem fromPosition(int position) {
                // A linear scan over values(). For a valid position it matches values()[position];
                // a negative or too large position gets null.
                for (DrawerItem item : DrawerItem.values()) {
                    if (item.ordinal() == position) {
                        return item;
                    }
                }
                return null;
            }
        }

        public final boolean isFilterable() {
            return this.filterable;
        }

        public final int getIconRes() {
            return iconRes;
        }

        public final int getId() {
            return id;
        }

        public final boolean hasSeparator() {
            return separated;
        }

        public final int getTitleRes() {
            return titleRes;
        }
    }
}
