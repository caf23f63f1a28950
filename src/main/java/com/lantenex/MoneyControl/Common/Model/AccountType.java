/*
 * Holds an account type as an id string plus German and English display names, with the guid kept
 * by BaseModel. New instances start with sort order 0 and are neither default nor hidden. toString
 * picks the German or English name from the default locale's language.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.preferences.BaseModel;

import java.util.Locale;
import java.util.UUID;

public class AccountType extends BaseModel {

    /**
     * Initializes a new instance of this class from the given values.
     */
    public AccountType (String acctypeid, UUID acctypeguid, String nameDe, String nameEn) {
        super(acctypeguid);

        this.name = acctypeid;
        this.nameDe = nameDe;
        this.nameEn = nameEn;
        this.sortOrder = 0;
        this.isDefault = false;
        this.isHidden = false;
    }

    private String name;
    private String nameDe;
    private String nameEn;

    public String getName() {
        return this.name;
    }

    public String getGermanName() {
        return this.nameDe;
    }

    public String getEnglishName() {
        return this.nameEn;
    }

    public boolean isDefault;
    public boolean isHidden;
    public int sortOrder;


    @Override
    public String toString() {
        // Only the exact language code "de" selects German; any other language falls back to
        // English. For example, id "A" with German name "X" prints "A - X".
        return Locale.getDefault().getLanguage().equals("de") ? this.name + " - " + this.nameDe : this.name + " - " + this.nameEn;
    }

}
