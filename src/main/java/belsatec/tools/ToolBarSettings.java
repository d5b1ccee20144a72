package belsatec.tools;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LinkedMap;

import belsatec.ui.RomexisToolBar;
import belsatec.ui.ToolBarInfo;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import romexis_lib_resource.types.CUser;

/**
 * The toolbar settings of the current user, stored as multi-row global settings.
 *
 */
public class ToolBarSettings {


    /**
     * Settings of one toolbar, identified by (mainID, subID), packed into one int for storage.
     * Button visibility stays undecoded until the toolbar's button ids are known.
     */
    public static class SettingItem{

        /**The main ID of the Toolbar represented by this settings item.
         * Must be in the range 0 to 127.
         */
        private int mainID;

        /**The subID of the toolbar represented by this settings item.
         * Must be in the range 0 to 127.
         */
        private int subID;

        /**
         * Indicates whether group titles should be shown
         */
        private boolean showGroupTitle  = false;

        /**
         * Indicates whether button text should be shown
         */
        private boolean showButtonText  = false;

        /**
         * Indicates whether the bits have been decoded against known button ids
         */
        private boolean decoded  = false;

        /**
         * Raw bits kept while no button ids are known
         */
        private int bits = 0;


        /**
         * Indicates which of the first up to 16 buttons or groups should be displayed
         * in the toolbar. The first entry has index zero.
         */
        private final boolean[] panelVisibilityArr =  new boolean[16];

        /**
         * The ID values of the buttons, in the order that the corresponding buttons appear.
         */
        private int[]  button_ids;

        /**
         * Creates an instance with defaults settings, that can be customized using accessor methods
         * @param mainID
         * @param subID
         * @param button_ids
         * @throws IllegalArgumentException
         */
        public SettingItem(int mainID, int subID, int[] button_ids) throws IllegalArgumentException{
            // Both IDs are stored in 7 bits each by encodeToHexString, so only 0 to 127 survive a
            // save and reload.
            if(mainID < 0 || mainID > 127){
                throw new IllegalArgumentException("Invalid main ID value: "+mainID);
            }

            if(subID < 0 || subID > 127){
                throw new IllegalArgumentException("Invalid sub ID value: "+subID);
            }

            this.mainID = mainID;
            this.subID = subID;
            // default is : all panels are shown, no group titles shown, no button texts shown

            //set all entries to true
            Arrays.fill( panelVisibilityArr, true );

            // With no ids given, they are taken from the registered toolbar infos. They stay null
            // if none has ids yet.
            if(button_ids == null){
                getButtonOrdering();
            } else {
                this.button_ids = button_ids;
            }
        }


        /**
         *
         * @param mainID
         * @param subID
         * @param bits
         * @param button_ids
         * @throws IllegalArgumentException
         */
        public SettingItem(int mainID, int subID, int bits, int[] button_ids) throws IllegalArgumentException{
            // Decoding must follow the id lookup in the other constructor. Without ids, the bits
            // are only kept raw.
            this( mainID, subID, button_ids );
            decodeBits(bits);
        }


        /**
         * Returns a hex string that represents the object, used to store
         * the settings of the toolbar on the server.
         * <br/>
         * Bit layout:
         * <br/>
         * bits 25-31: the main toolbar ID
         * <br/>
         * bits 18-24: the sub toolbar ID
         * <br/>
         * bit 17: if set, button text will be displayed
         * <br/>
         * bit 16: if set, group titles will be displayed
         * <br/>
         * bits 0-15: a set bit at the position given by a button id indicates that the button should be hidden.
         * <br/>
         * If no button ids are known, the raw bits, with the item's IDs and flags, are returned as hex string.
         * The conversion can be reverted using createSettingItemFromBits(int).
         */
        public String encodeToHexString(){
            // Without button ids the stored bits are kept, so settings of a toolbar not yet
            // created round-trip as loaded; the IDs and flags of a new item are added to them.
            if(button_ids == null){
                return Integer.toHexString(bits | (mainID&127)<<25 | (subID&127)<<18 | (showButtonText ? 1<<17 : 0) | (showGroupTitle ? 1<<16 : 0));
            }
            int panels = 0;
            //set the bit index
            for (int c = 0; c < button_ids.length ; c++) {
                // Requires at most 16 button ids, each in 0 to 15. A higher id is cut off by the
                // 65535 mask below.
                if (!panelVisibilityArr[c]){
                    panels|= (1<<button_ids[c]);
                }
            }

            int bits = 0;
            // Example: mainID 3, subID 5, button text on, button id 2 hidden gives 0x6000000 |
            // 0x140000 | 0x20000 | 0x4 = "6160004". A mainID of 64 or more sets bit 31, so the hex
            // string has eight digits.
            bits = (mainID&127)<<25;
            bits|= ((subID&127)<<18);
            bits|= (panels&65535);
            if(showButtonText){
                bits|= 1<<17;
            }
            if(showGroupTitle){
                bits|= 1<<16;
            }

            return  Integer.toHexString(bits);
        }



        /**
         * Uses the first toolbar info that has button ids. If none has any, button_ids is left as
         * it was.
         */
        private void getButtonOrdering(){
            for (ToolBarInfo tbi : RomexisToolBar.m_ToolbarInfos.getToolbarInfos(mainID, subID)){
                if(tbi.button_ids != null){
                    button_ids = tbi.button_ids;
                    return;
                }
            }
        }


        private void decodeBits(int bits){
            if(button_ids == null){
                this.bits = bits;
                return;
            }
            // Bits 16-17: 1 shows group titles, 2 shows button text, 3 shows both.
            int decor = (bits>>16)&3;
            if(decor == 1 || decor ==3){
                showGroupTitle = true;
            }
            if(decor == 2 || decor ==3){
                showButtonText = true;
            }

            for (int i = 0; i < button_ids.length; i++) {
               // A set bit hides the button at that id. The result is stored at the button's
               // position in the ordering.
               boolean visible = ((bits&(1<<button_ids[i]))==0);
               panelVisibilityArr[i] = visible;

            }
            // Only set once ids were known, so the accessors retry the lookup until the toolbar
            // exists.
            decoded = true;
        }



        /**
         * The main ID of the Toolbar represented by this settings item.
         *
         * @return the mainID
         * @see #subID
         */
        public int getMainID() {
            return mainID;
        }

        /**
         * The subID of the toolbar represented by this settings item
         * @return the subID
         * @see #mainID
         */
        public int getSubID() {
            return subID;
        }

        /**
         * Indicates whether group titles should be shown
         * @return the showGroupTitle
         * @see #showButtonText
         */
        public boolean isShowGroupTitle() {
            return showGroupTitle;
        }

        /**
         * Indicates whether group titles should be shown
         * @param showGroupTitle the showGroupTitle to set
         * @see #showButtonText
         */
        public void setShowGroupTitle(boolean showGroupTitle) {
            this.showGroupTitle = showGroupTitle;
        }

        /**
         * Indicates whether button text should be shown
         * @return the showButtonText
         * @see #showGroupTitle
         */
        public boolean isShowButtonText() {
            return showButtonText;
        }

        /**
         * Indicates whether button text should be shown
         * @param showButtonText the showButtonText to set
         * @see #showGroupTitle
         */
        public void setShowButtonText(boolean showButtonText) {
            this.showButtonText = showButtonText;
        }


        /**
         *
         * @param idx
         * @return
         * @see #setPanelVisibe(int, boolean)
         */
        public boolean isPanelVisibe(int idx){
            // The toolbar may be registered after the settings were loaded, so ids and visibility
            // are resolved on first access.
            if(!decoded){
                getButtonOrdering();

                decodeBits(bits);
            }
            // idx must be 0 to 15.
            return panelVisibilityArr[idx];
        }

        /**
         *
         * @param idx
         * @param val
         * @see #isPanelVisibe(int)
         */
        public void setPanelVisibe(int idx, boolean val){
            if(!decoded){
                getButtonOrdering();
                decodeBits(bits);
            }

            // Without ids, encodeToHexString returns the raw bits, so this value is not in the
            // saved string.
            if(button_ids == null){
                System.out.println("ToolBarSettings:SettingItem:setPanelVisible:modified withouth ToolBar having been created");
            }

            panelVisibilityArr[idx] = val;
        }

    }

    /**
     * Empty until setUser is called. Without a user nothing is loaded or saved.
     */
    private Optional<CUser> cuser;

    private IBaseProxy baseProxy;

    /**
     * Keyed by (mainID, subID), one item per pair. The insertion order is the order of the saved
     * string.
     */
    private LinkedMap<MultiKey<Integer>, SettingItem> settingsMap;

    public ToolBarSettings(IBaseProxy baseProxy) {
        this.baseProxy = baseProxy;
        cuser = Optional.empty();
        settingsMap = new LinkedMap<>();
    }

    /**
     *
     * @param cuser
     */
    public void setUser(CUser cuser){
        // Compares by reference, so another object for the same person still reloads. Null returns
        // here only while no user is set. Otherwise Optional.of throws NullPointerException.
        if (this.cuser.orElse(null) == cuser){
            return;
        }
        this.cuser = Optional.of(cuser);
        // Unsaved items of the previous user are discarded.
        resetSettingsMap();
    }

    /**
     *
     * @param mainID
     * @param subID
     * @return
     * @see #putSettingItem(SettingItem)
     */
    public LinkedList<SettingItem> getSettingItems(int mainID, int subID){
        LinkedList<SettingItem> sis = new LinkedList<>();

        // A mainID of 0 or less returns every item, whatever the subID.
        if(mainID <=0){
                for (SettingItem si : settingsMap.values()) {
                    sis.add(si);
                }
            return sis;
        }

        // With a positive mainID, a subID of zero is rejected as well.
        if(subID <= 0){
                throw new IllegalArgumentException("SubID value is negative!");
        }

        SettingItem si = settingsMap.get(new MultiKey<>(mainID,subID));

        if(si != null){
            sis.add(si);
        }
        return sis;
    }

    public LinkedList<SettingItem> getAllSettingItems(){
        return getSettingItems(-1, -1);
    }


    /**
     *
     * @param si
     * @see #removeSettingItem(int, int)
     */
    public void putSettingItem(SettingItem si){
        // Replaces any item already stored for the same pair.
        settingsMap.put(new MultiKey<>(si.getMainID(),si.getSubID()), si);
    }

    /**
     *
     * @param mainID
     * @param subID
     * @see #putSettingItem(SettingItem)
     */
    public void removeSettingItem(int mainID, int subID){
        // A mainID of 0 or less clears all items. A subID of 0 or less removes every item of that
        // mainID.
        if(mainID <=0){
                removeAllSettingsItems();
            return;
        }

        if(subID<=0){
            // Collected first, so the map is not changed while its values are being streamed.
            LinkedList<SettingItem> remove = new LinkedList<>();
            settingsMap.values().stream().filter(e -> e.mainID == mainID).forEach(remove::add);
            for (SettingItem r : remove) {
                settingsMap.remove(new MultiKey<>(r.mainID, r.subID));
            }
            return;
        }
        settingsMap.remove(new MultiKey<>(mainID, subID));
    }

    public void removeAllSettingsItems(){
        settingsMap.clear();
    }


    private void resetSettingsMap(){
        settingsMap.clear();
        // The map is cleared even when no user is set.
        if(!cuser.isPresent()) return;

        // global setting keys 710 to 719 hold the toolbar settings
        LinkedHashSet<Integer> keys = new LinkedHashSet<>();
        // Must be the same key range as in saveSettings.
        for (int key = 710; key <= 719; key++){
            keys.add(key);
        }


        String settingsStr = RxSettings.getMultiRowGlobalSetting( keys, cuser.get().getPersonID());
        if(settingsStr == null || settingsStr.isEmpty()){
            return;
        }
        // Split drops the trailing empty piece left by the ";" that saveSettings appends. For
        // example, "a;b;" gives two entries.
        String[] settingsAsHexes = settingsStr.split(";");
        // A non-hex entry throws NumberFormatException out of here before any put, so the map
        // stays empty.
        LinkedList<SettingItem> sis = decodeSettings(settingsAsHexes);
        for (SettingItem si : sis) {
            settingsMap.put(new MultiKey<>(si.getMainID(),si.getSubID()), si);
        }
    }

    /**
     *
     * @throws Exception
     */
    public void saveSettings() throws Exception{
        if(!cuser.isPresent()){
            RxLogWriter.writeLogMsg("ToolbarSettings are not saved, since no user is set");
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Every entry ends with ";". An empty map saves an empty string.
        for (SettingItem si : settingsMap.values()){
            String hexStr = si.encodeToHexString();
            sb.append(hexStr).append(";");
        }

        String saveString = sb.toString();
        // global setting keys 710 to 719 hold the toolbar settings
        LinkedHashSet<Integer> skeys = new LinkedHashSet<>();
        for (int i = 710; i <= 719; i++){
            skeys.add(i);
        }

        RxSettings.upsertMultiRowGlobalSetting(baseProxy, skeys, saveString, cuser.get().getPersonID(), cuser.get().getPersonID());
    }



     /**
     * Decodes the hex strings as they have been encoded to be stored
     * in the global settings
     * @param hexStrings
     * @return
     * @see SettingItem#encodeToHexString()
     */
    private static LinkedList<SettingItem> decodeSettings(String ... hexStrings){
        LinkedList<SettingItem> sis = new LinkedList<>();

        int bits[] = hexStringsToBits(hexStrings);
        for (int i : bits) {
            // One entry that fails is printed and skipped. The others are still loaded.
            try{
                sis.add(createSettingItemFromBits(i));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return sis;
    }

    /**
     *
     * @param hexStrings
     * @return
     * @throws NumberFormatException
     */
    private static int[] hexStringsToBits(String[] hexStrings) throws NumberFormatException{
        // Parsed as long, then narrowed, so eight-digit values with bit 31 set, such as
        // "fe000000", fit into the int.
        int[] bits = Stream.of(hexStrings)
                .mapToInt(s -> (int)Long.parseLong(s,16))
                .toArray();
        return bits;
    }

    /**
     *
     * @param bits
     * @return
     */
    private static int decodeMainToolbarID(int bits){
        // Seven bits, so the result is always 0 to 127 and passes the constructor check.
        return (bits>>25)&127;
    }

    /**
     *
     * @param bits
     * @return
     */
    private static int decodeSubToolbarID(int bits){
        return (bits>>18)&127;
    }

    /**
     *
     * @param bits
     * @return
     * @throws Exception
     */
    public static SettingItem createSettingItemFromBits(int bits) throws Exception{

        int mainID = decodeMainToolbarID(bits);
        int subID = decodeSubToolbarID(bits);

        // Null ids make the constructor look up the button ordering itself.
        return new SettingItem(mainID, subID, bits, null);
    }

}
