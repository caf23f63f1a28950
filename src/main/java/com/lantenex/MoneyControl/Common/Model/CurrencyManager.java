/*
 * Builds an in-memory list of currency entries in the constructor and loads it into a map keyed by
 * GUID. It then picks the default in up to three steps: the GUID stored in AppSettings, then the
 * currency of the device locale, then the fixed US Dollar entry. Two pieces of state describe the
 * default and must agree: the defaultCurrency field and the isDefault flag on each entry.
 * setDefaultCurrency keeps them in step, writes the new GUID back to AppSettings and only then
 * notifies listeners. Callers read single entries by GUID, the whole list, or the default's code.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.util.OrderedMap;
import com.lantenex.util.ObservableBase;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Fixed catalogue of currencies keyed by GUID, with exactly one entry marked as the default.
 * Listeners registered through ObservableBase are told when the default changes. Each entry's
 * GUID is its persisted identity: AppSettings stores only the default's GUID, and the constructor
 * matches it against this list.
 */
public class CurrencyManager extends ObservableBase {

    /**
     * Every entry created below, keyed by the GUID it carries. getCurrency, getCurrencies and the
     * flag rewrite in setDefaultCurrency all go through this map rather than through the
     * constructor's local list.
     */
    private OrderedMap<UUID, AccountType> currencyMap;
    /**
     * The current default entry. It is null only while the constructor runs; once the US Dollar
     * fallback has run it always holds an entry. getDefaultCurrencyCode and setDefaultCurrency
     * dereference it without a check.
     */
    private AccountType defaultCurrency;

    /**
     * Runs in a fixed order: build the entries, load them into the map while matching the stored
     * GUID, then try the locale step and the fallback step only if the default is still null. Each
     * step that finds a match sets both the field and that entry's isDefault flag.
     */
    public CurrencyManager() {
        // A plain local list holds the entries first, because the locale and fallback steps walk
        // it directly. The map is filled from this list afterwards.
        List<AccountType> currencies = new ArrayList<>();
        // Each entry receives a code string, a GUID and two further labels. The code is what
        // getName returns later, as the comparisons below and getDefaultCurrencyCode show. The
        // GUID must never be edited, because a stored default that no longer matches any entry is
        // ignored and the default falls through to the locale step.
        currencies.add(new AccountType("AED", UUID.fromString("57DB7F85-BAD0-4CAE-AF45-5F2BC026CB47"),"UAE Dirham", "UAE Dirham"));
        currencies.add(new AccountType("AFN", UUID.fromString("ED6EBF08-C2AC-43C3-9EB5-3AE102268C3F"),"Afghani","Afghani"));
        currencies.add(new AccountType("ALL", UUID.fromString("DC4C26DF-4942-4657-82A0-E8A315B9E0B7"),"Albanische Lek", "Albania Lek"));
        currencies.add(new AccountType("AMD", UUID.fromString("5AE23E91-33B4-4397-97AC-D5D122853DEE"),"Armenian Dram", "Armenian Dram"));
        currencies.add(new AccountType("ANG", UUID.fromString("04A067E0-7D6C-4A0A-A3A5-5E9FFDFFB884"),"Niederländische Antillen Gulden", "Netherlands Antillean Guilder"));
        currencies.add(new AccountType("AOA", UUID.fromString("E28449A2-CBFC-44F4-82D8-78B9A85F9AE8"),"Kwanza", "Kwanza"));
        currencies.add(new AccountType("ARS", UUID.fromString("130D5C77-D685-4B81-B87E-EA6D99664A42"),"Argentinische Pesos", "Argentine Peso"));
        currencies.add(new AccountType("AUD", UUID.fromString("9F77EA22-C971-48D4-95F0-64FB2C8D7862"),"Australische Dollar", "Australian Dollar"));
        currencies.add(new AccountType("AWG", UUID.fromString("4761770A-7729-4B06-8D9D-C96DCBA49B21"),"Aruban Florin", "Aruban Florin"));
        currencies.add(new AccountType("AZN", UUID.fromString("AED379CB-3BA5-4B17-941E-31011060A7ED"),"Azerbaijanian Manat", "Azerbaijanian Manat"));
        currencies.add(new AccountType("BAM", UUID.fromString("45FBD240-5F29-4D10-9971-DF04FA7F4EF9"),"Bosnische Mark", "Bosnien Mark"));
        currencies.add(new AccountType("BBD", UUID.fromString("98E6B1B0-1BC1-47CE-AAD2-0F2908CC33B0"),"Barbados Dollar", "Barbados Dollar"));
        currencies.add(new AccountType("BDT", UUID.fromString("4C4B76E0-9447-45EB-8400-858A74AEE292"),"Taka", "Taka"));
        currencies.add(new AccountType("BGN", UUID.fromString("00E4216A-D970-4FB0-89B1-792C1A8EF4CC"),"Bulgarian Lev", "Bulgarian Lev"));
        currencies.add(new AccountType("BHD", UUID.fromString("FE4B7665-D1AC-4487-B34D-DDE2E7BB4A05"),"Bahraini Dinar", "Bahraini Dinar"));
        currencies.add(new AccountType("BIF", UUID.fromString("66975781-A4CE-4F21-AF9D-49CB6B2E7C0E"),"Burundi Franc", "Burundi Franc"));
        currencies.add(new AccountType("BMD", UUID.fromString("A9E7C4A7-F55B-4A57-945A-12961A6B26CB"),"Bermudian Dollar", "Bermudian Dollar"));
        currencies.add(new AccountType("BND", UUID.fromString("7EC0FF88-E7DC-4F33-9F78-E1B1C0437282"),"Brunei Dollar", "Brunei Dollar"));
        currencies.add(new AccountType("BOB", UUID.fromString("071B2ED0-F99B-4479-9EEB-AA62BF095D8E"),"Boliviano", "Boliviano"));
        currencies.add(new AccountType("BOV", UUID.fromString("6A7E1FC2-9DF1-4DD4-B42D-01D455E326CE"),"Mvdol", "Mvdol"));
        currencies.add(new AccountType("BRL", UUID.fromString("150BF9FD-E9F9-4C8B-ABE1-267238E88197"),"Brasilianische Real", "Brasil Real"));
        currencies.add(new AccountType("BSD", UUID.fromString("29226383-A56C-40CC-977D-4C6ECD1A9515"),"Bahamian Dollar", "Bahamian Dollar"));
        currencies.add(new AccountType("BTN", UUID.fromString("5013F2A0-36C9-42EC-8EBE-10B5D69384E2"),"Ngultrum", "Ngultrum"));
        currencies.add(new AccountType("BWP", UUID.fromString("744A287D-669D-4232-811B-2539F4941A66"),"Pula", "Pula"));
        currencies.add(new AccountType("BYR", UUID.fromString("4A4CB8CA-C8E5-4C41-B332-1C86F973604F"),"Belarussian Ruble", "Belarussian Ruble"));
        currencies.add(new AccountType("BZD", UUID.fromString("884BF40E-5BAF-40E7-BAEB-B5160271B8F1"),"Belize Dollar", "Belize Dollar"));
        currencies.add(new AccountType("CAD", UUID.fromString("DD5A6AD9-5F0D-4D73-9E8A-B54B14BE1B42"),"Kanadische Dollar", "Cannadian Dollar"));
        currencies.add(new AccountType("CDF", UUID.fromString("B53CC755-CF25-4F18-940A-F836F19095A6"),"Congolese Franc", "Congolese Franc"));
        currencies.add(new AccountType("CHE", UUID.fromString("9E0320B2-C4E9-445F-B4DF-22D3F3051C34"),"WIR Euro", "WIR Euro"));
        currencies.add(new AccountType("CHF", UUID.fromString("79F5E449-38ED-410C-AD9A-A595652D6487"),"Schweizer Franken", "Swiss Franc"));
        currencies.add(new AccountType("CHW", UUID.fromString("351A2420-8916-44A6-934E-4F45B7944E32"),"WIR Franc", "WIR Franc"));
        currencies.add(new AccountType("CLP", UUID.fromString("9B0E7C97-2649-41EF-8F87-23700ABAB9FA"),"Chilenische Pesos", "Chilean Peso"));
        currencies.add(new AccountType("CNY", UUID.fromString("09F75AF1-A11E-4455-B686-9BB65F6BEB05"),"Chinesische Yuan", "Chinese Yuan"));
        currencies.add(new AccountType("COP", UUID.fromString("DF59C72C-9D4D-47A7-A5FD-297D020E9C01"),"Columbianische Pesos", "Colombian Peso"));
        currencies.add(new AccountType("CRC", UUID.fromString("66899171-6C61-47D4-B52F-23D77587C920"),"Costa Rica Colon", "Costa Rican Colon"));
        currencies.add(new AccountType("CUP", UUID.fromString("93E8778F-EA1F-48E6-878E-46C0D8ED402F"),"Cubanische Pesos", "Cuban Peso"));
        currencies.add(new AccountType("CVE", UUID.fromString("D40F001B-020D-40AC-A48B-2FC1EB7DA909"),"Cape Verde Escudo", "Cape Verde Escudo"));
        currencies.add(new AccountType("CZK", UUID.fromString("7719842A-F031-410D-A70C-AD7DCFA58590"),"Tschechische Krone", "Czech Koruna"));
        currencies.add(new AccountType("DJF", UUID.fromString("06D93A64-D12E-457C-ACBB-0DF60A6417C5"),"Djibouti Franc", "Djibouti Franc"));
        currencies.add(new AccountType("DKK", UUID.fromString("D7DB6B26-A5D3-4A12-AC70-1D0AC5862062"),"Dänische Krone", "Danish Krone"));
        currencies.add(new AccountType("DOP", UUID.fromString("93CCC43E-397C-45FA-B8FB-5DE1F6F982D8"),"Dominikanische Pesos", "Dominican Peso"));
        currencies.add(new AccountType("DZD", UUID.fromString("057914B3-B3F6-47BB-ADB0-C7832B292EFF"),"Algerische Dinar", "Algerian Dinar"));
        currencies.add(new AccountType("EGP", UUID.fromString("407F6DC7-598C-4ECD-9B3C-2F13E22FF3B4"),"\u00c4gyptisches Pfund", "Egyptian Pound"));
        currencies.add(new AccountType("ERN", UUID.fromString("1B8DA989-FBFE-4E74-AE38-7F5181C92F84"),"Nakfa", "Nakfa"));
        currencies.add(new AccountType("ETB", UUID.fromString("2181E384-E785-43A8-8587-56BCAC25A996"),"Ethiopian Birr", "Ethiopian Birr"));
        // Like every entry, this one can only become the default by GUID, by its code matching the
        // device locale's currency code, or through setDefaultCurrency. Its position in the list
        // plays no part in choosing it.
        currencies.add(new AccountType("EUR", UUID.fromString("A71F3E99-D5EF-4B0E-AF65-C488C0AABA28"),"Euro", "Euro"));
        currencies.add(new AccountType("FJD", UUID.fromString("F4E064E9-5DC4-4A1D-84C2-0A162D5C0E79"),"Fiji Dollar", "Fiji Dollar"));
        currencies.add(new AccountType("FKP", UUID.fromString("0F1EB76B-FEBE-498E-8F81-2326BE0AA0E2"),"Falkland Islands Pound", "Falkland Islands Pound"));
        currencies.add(new AccountType("GBP", UUID.fromString("07B36EA5-DA78-4185-806D-7C7F1D58B6A3"),"Britische Pfund", "British Pound"));
        currencies.add(new AccountType("GEL", UUID.fromString("407A3341-12D2-4C15-BB0F-481C0CB0901A"),"Lari", "Lari"));
        currencies.add(new AccountType("GHS", UUID.fromString("7F434899-BC1D-4832-970B-B22EF736F140"),"Ghana Cedi", "Ghana Cedi"));
        currencies.add(new AccountType("GIP", UUID.fromString("55E76579-6714-42CD-BAED-02CBC726ED18"),"Gibraltar Pound", "Gibraltar Pound"));
        currencies.add(new AccountType("GMD", UUID.fromString("B6183114-8106-4B6A-9721-A38B1FAE68D3"),"Dalasi", "Dalasi"));
        currencies.add(new AccountType("GNF", UUID.fromString("4648C13B-9C3F-4CAE-9C5E-A72BC9FEFE5E"),"Guinea Franc", "Guinea Franc"));
        currencies.add(new AccountType("GTQ", UUID.fromString("D917A514-5561-46C5-AA33-A288992A317C"),"Quetzal", "Quetzal"));
        currencies.add(new AccountType("GYD", UUID.fromString("38F72276-6C92-4F32-8158-49AEFB1CCB28"),"Guyana Dollar", "Guyana Dollar"));
        currencies.add(new AccountType("HKD", UUID.fromString("4955B241-368E-42B9-BCEB-BC6589E575BE"),"Hongkong Dollar", "Hong Kong Dollar"));
        currencies.add(new AccountType("HNL", UUID.fromString("1534514C-3914-4F4C-B7F9-51C9BC9E0F3C"),"Lempira", "Lempira"));
        currencies.add(new AccountType("HRK", UUID.fromString("8E52B405-9D4F-4A6E-B3A3-2C875B604A14"),"Krotische Kuna", "Croatian Kuna"));
        currencies.add(new AccountType("HTG", UUID.fromString("C4407067-09FC-48E0-8509-21FD1B9B0F42"),"Gourde", "Gourde"));
        currencies.add(new AccountType("HUF", UUID.fromString("31949469-D524-4C88-8D23-61406BC19921"),"Ungarische Forint", "Hungary Forint"));
        currencies.add(new AccountType("IDR", UUID.fromString("EE19423E-5813-4466-AAD4-C48AD48E0FD3"),"Indonesische Rupie", "Indonesia Rupiah"));
        currencies.add(new AccountType("ILS", UUID.fromString("5FE4C7B5-7272-4CB0-B6FB-7A08A590FBDD"),"Israelische Schekel", "Israel Sheqel"));
        currencies.add(new AccountType("INR", UUID.fromString("A7628563-43A9-4AAE-A17A-A662383926DB"),"Indische Rupie", "Indian Rupee"));
        currencies.add(new AccountType("IQD", UUID.fromString("35FF1EE0-9682-4556-A322-07D35200A482"),"Iraqi Dinar", "Iraqi Dinar"));
        currencies.add(new AccountType("IRR", UUID.fromString("E794D0A9-A20B-4FB1-9A83-383FD5DD667E"),"Iranian Rial", "Iranian Rial"));
        currencies.add(new AccountType("ISK", UUID.fromString("B2144207-499C-4657-BD0F-1C5F9580CF92"),"Iceland Krona", "Iceland Krona"));
        currencies.add(new AccountType("JMD", UUID.fromString("40DEC851-F349-4AC1-B2AA-8D21E2E50041"),"Jamaican Dollar", "Jamaican Dollar"));
        currencies.add(new AccountType("JOD", UUID.fromString("045B53F5-4C25-475F-9240-9744429EFA42"),"Jordanian Dinar", "Jordanian Dinar"));
        currencies.add(new AccountType("JPY", UUID.fromString("FA929BDE-4DC2-4BF4-BDF1-AFC299ABA337"),"Japanische Yen", "Japanes Yen"));
        currencies.add(new AccountType("KES", UUID.fromString("343888FB-C362-4719-9615-03795A74EDB9"),"Kenyan Shilling", "Kenyan Shilling"));
        currencies.add(new AccountType("KGS", UUID.fromString("D3163BF9-EE53-4788-8F85-45B2E876A844"),"Som", "Som"));
        currencies.add(new AccountType("KHR", UUID.fromString("B7F435DC-8859-4CFB-8514-B45DEBD0D5B9"),"Riel", "Riel"));
        currencies.add(new AccountType("KMF", UUID.fromString("CB39A22D-6160-4880-AB0A-76BDB1D6980C"),"Comoro Franc", "Comoro Franc"));
        currencies.add(new AccountType("KPW", UUID.fromString("D999C616-4594-4517-BA4E-A2810DE6BBD3"),"North Korean Won", "North Korean Won"));
        currencies.add(new AccountType("KRW", UUID.fromString("D4E407ED-BC7A-4180-92E1-172D8391931B"),"Won", "Won"));
        currencies.add(new AccountType("KWD", UUID.fromString("795D4F7B-5154-46FF-9BF7-2E74881CAC52"),"Kuwaiti Dinar", "Kuwaiti Dinar"));
        currencies.add(new AccountType("KYD", UUID.fromString("44A8EB68-C6B0-4C98-85BB-F14BAE80D753"),"Cayman Islands Dollar", "Cayman Islands Dollar"));
        currencies.add(new AccountType("KZT", UUID.fromString("FB672BFE-1E16-49EB-A7C7-07A7D9128778"),"Tenge", "Tenge"));
        currencies.add(new AccountType("LAK", UUID.fromString("A1B8CE9D-9773-43F3-A458-68289445B3E9"),"Kip", "Kip"));
        currencies.add(new AccountType("LBP", UUID.fromString("777D4E7B-129E-4A3B-99B0-2C9D8D2D7ACD"),"Lebanese Pound", "Lebanese Pound"));
        currencies.add(new AccountType("LKR", UUID.fromString("C5FC13A7-C6BE-4B6E-9D25-69133830DB46"),"Sri Lanka Rupee", "Sri Lanka Rupee"));
        currencies.add(new AccountType("LRD", UUID.fromString("F7B5B025-A2F7-4DBA-B4A5-5EA86A52032E"),"Liberian Dollar", "Liberian Dollar"));
        currencies.add(new AccountType("LSL", UUID.fromString("A9EED8BD-9C0E-4E96-8C56-02126544EA11"),"Loti", "Loti"));
        currencies.add(new AccountType("LTL", UUID.fromString("804EFE2C-0E37-4DCA-821C-9E32BE244B39"),"Litauische Litas", "Lithuanian Litas"));
        currencies.add(new AccountType("LVL", UUID.fromString("0946C163-8A57-42F5-B569-433CE2CDD98A"),"Lettländische Lats", "Latvian Lats"));
        currencies.add(new AccountType("LYD", UUID.fromString("568685E3-AAAD-41EC-B4FA-BAB8A22794CF"),"Libyan Dinar", "Libyan Dinar"));
        currencies.add(new AccountType("MAD", UUID.fromString("2BC6EE0A-43D9-45C6-AC74-3B96A21BD138"),"Moroccan Dirham", "Moroccan Dirham"));
        currencies.add(new AccountType("MDL", UUID.fromString("94DBDA4C-0A00-4DA4-9C2B-B3E679AA8FCE"),"Moldovan Leu", "Moldovan Leu"));
        currencies.add(new AccountType("MGA", UUID.fromString("621B0639-E3F1-435F-B0A5-D2BBC7CDE8E3"),"Malagasy Ariary", "Malagasy Ariary"));
        currencies.add(new AccountType("MKD", UUID.fromString("DE92D74B-56F6-451D-9824-2CBBFBA357B1"),"Mazedonische Denar", "Macedonia Denar"));
        currencies.add(new AccountType("MMK", UUID.fromString("67326406-5154-4E40-865A-0EBEB2E747F9"),"Kyat", "Kyat"));
        currencies.add(new AccountType("MNT", UUID.fromString("76F718CE-04CD-4157-A37A-B8DB1A68BB6C"),"Tugrik", "Tugrik"));
        currencies.add(new AccountType("MOP", UUID.fromString("54F81F53-D5F0-4ABD-932C-4D5C19C4B8FF"),"Pataca", "Pataca"));
        currencies.add(new AccountType("MRO", UUID.fromString("51345CEA-3DB9-40D6-B2E7-A663DC74DDF3"),"Ouguiya", "Ouguiya"));
        currencies.add(new AccountType("MUR", UUID.fromString("D1F0FCF7-4646-47EB-925D-041AB6AE04FC"),"Mauritius Rupie", "Mauritius Rupee"));
        currencies.add(new AccountType("MVR", UUID.fromString("6FE96163-5856-49B6-91AA-BC54F9D67CDC"),"Rufiyaa", "Rufiyaa"));
        currencies.add(new AccountType("MWK", UUID.fromString("3379F20A-8DBA-4A29-BA13-CE68625080F2"),"Kwacha", "Kwacha"));
        currencies.add(new AccountType("MXN", UUID.fromString("9DC67686-BFA8-42CA-BA21-F58AFF7A8706"),"Mexikanische Pesos", "Mexican Peso"));
        currencies.add(new AccountType("MYR", UUID.fromString("9A035935-6E79-455F-8D2E-5121D7DC287C"),"Malaysian Ringgit", "Malaysian Ringgit"));
        currencies.add(new AccountType("MZN", UUID.fromString("F8BE63D2-AF0B-46EF-9A51-7593BEB5A015"),"Mozambique Metical", "Mozambique Metical"));
        currencies.add(new AccountType("NAD", UUID.fromString("77701B99-D7D0-4BEF-8B63-142537A35EA8"),"Namibia Dollar", "Namibia Dollar"));
        currencies.add(new AccountType("NGN", UUID.fromString("A2959EE3-DCA2-40AF-ABD8-8EB18FED6275"),"Naira", "Naira"));
        currencies.add(new AccountType("NIO", UUID.fromString("D5391439-DC2D-418C-857D-2468BA3688FC"),"Cordoba Oro", "Cordoba Oro"));
        currencies.add(new AccountType("NOK", UUID.fromString("2BFA67F4-8691-4934-AA1F-F0F2353080D8"),"Norwegische Krone", "Norwegian Krone"));
        currencies.add(new AccountType("NPR", UUID.fromString("3B4BE85E-794D-47A2-9035-EDA05BC4BC43"),"Nepalese Rupee", "Nepalese Rupee"));
        currencies.add(new AccountType("NZD", UUID.fromString("51FDC8FE-B2B9-4590-B64E-389909A12313"),"Neuseeland Dollar", "New Zealand Dollar"));
        currencies.add(new AccountType("OMR", UUID.fromString("C93C1DC3-C12B-4FBB-8B2C-FDB8A183F719"),"Rial Omani", "Rial Omani"));
        currencies.add(new AccountType("PAB", UUID.fromString("FEEC9DA8-928C-4CB1-BF86-0025A956FE60"),"Balboa", "Balboa"));
        currencies.add(new AccountType("PEN", UUID.fromString("B4F189BC-15FC-43C9-A16D-E994A2668188"),"Peru Nuevo Sol", "Peru Nuevo Sol"));
        currencies.add(new AccountType("PGK", UUID.fromString("9A5DBFF7-6AEE-48E5-A071-D2E79295218D"),"Kina", "Kina"));
        currencies.add(new AccountType("PHP", UUID.fromString("3F89AA7D-DB6E-4763-A7F7-FC07841CE0DE"),"Philippinische Pesos", "Philippine Peso"));
        currencies.add(new AccountType("PKR", UUID.fromString("853154E5-1561-4D89-A9EE-F9FEF8C793F6"),"Pakistan Rupee", "Pakistan Rupee"));
        currencies.add(new AccountType("PLN", UUID.fromString("86721813-F4F8-4445-A04C-952317FB9190"),"Polnische Zloty", "Poland Zloty"));
        currencies.add(new AccountType("PYG", UUID.fromString("968397EB-BCD6-40B5-BBE9-CD4B6EC499FE"),"Guarani", "Guarani"));
        currencies.add(new AccountType("QAR", UUID.fromString("C189F61E-199A-4A38-82C6-819FCA4EF316"),"Qatari Rial", "Qatari Rial"));
        currencies.add(new AccountType("RON", UUID.fromString("45D9615B-9E52-4281-B4F5-3167A9746668"),"New Romanian Leu", "New Romanian Leu"));
        currencies.add(new AccountType("RSD", UUID.fromString("A2D71093-9D61-4A17-9A58-1F7D181235C2"),"Serbische Dinar", "Serbian Dinar"));
        currencies.add(new AccountType("RUB", UUID.fromString("ADE5EBF3-3D5A-45A2-897F-A725CFD1E50E"),"Russiche Rubel", "Russian Ruble"));
        currencies.add(new AccountType("RWF", UUID.fromString("BD60F971-9341-497D-9336-9218D9094CA3"),"Rwanda Franc", "Rwanda Franc"));
        currencies.add(new AccountType("SAR", UUID.fromString("FF2D10F2-C5C2-4B41-A465-9CAA12A76677"),"Saudi Riyal", "Saudi Riyal"));
        currencies.add(new AccountType("SBD", UUID.fromString("4F46DA26-3E7F-4D3E-B4B6-798CA212E002"),"Solomon Islands Dollar", "Solomon Islands Dollar"));
        currencies.add(new AccountType("SCR", UUID.fromString("78250D10-96A4-45A5-A970-2F33F5607154"),"Seychelles Rupee", "Seychelles Rupee"));
        currencies.add(new AccountType("SDG", UUID.fromString("C6E22C9D-3AC6-4BB9-8E34-990BCC03E22F"),"Sudanese Pound", "Sudanese Pound"));
        currencies.add(new AccountType("SEK", UUID.fromString("79A2FDA7-9ED7-4FF6-9314-79D327E74125"),"Schwedische Krone", "Swedish Krona"));
        currencies.add(new AccountType("SGD", UUID.fromString("CE6F8C03-7530-4276-959D-143A59B20268"),"Singapur Dollar", "Singapore Dollar"));
        currencies.add(new AccountType("SHP", UUID.fromString("15BD0DEE-A7BA-472F-BB54-A20CDFA7547B"),"Saint Helena Pound", "Saint Helena Pound"));
        currencies.add(new AccountType("SLL", UUID.fromString("C5FF9FCF-615A-47AC-9BF8-574A710FF601"),"Leone", "Leone"));
        currencies.add(new AccountType("SOS", UUID.fromString("9B6EF666-9C60-4962-9337-65DB7B534CFB"),"Somali Shilling", "Somali Shilling"));
        currencies.add(new AccountType("SRD", UUID.fromString("0FF86E5C-A67F-4938-9F0B-AE366C2AE1E2"),"Surinam Dollar", "Surinam Dollar"));
        currencies.add(new AccountType("SSP", UUID.fromString("E063DEDC-5D3A-489B-AF0D-B5924A2C7C9A"),"South Sudanese Pound", "South Sudanese Pound"));
        currencies.add(new AccountType("STD", UUID.fromString("ADD45E9D-D3AD-4C9C-BBB3-1EE0E83FC2E0"),"Dobra", "Dobra"));
        currencies.add(new AccountType("SVC", UUID.fromString("13F9EC97-54C4-4C99-8CEA-103FAFC520DD"),"El Salvador Colon", "El Salvador Colon"));
        currencies.add(new AccountType("SYP", UUID.fromString("6E256839-CFE7-4999-A1D0-03D69EFB0912"),"Syrian Pound", "Syrian Pound"));
        currencies.add(new AccountType("SZL", UUID.fromString("F410E7A3-5BC7-48B5-BCCD-289C40B68409"),"Lilangeni", "Lilangeni"));
        currencies.add(new AccountType("THB", UUID.fromString("0E447258-9A0C-45B2-8A34-037F157CBFBA"),"Thailändische Baht", "Thailand Baht"));
        currencies.add(new AccountType("TJS", UUID.fromString("758C19FE-6058-4B65-AF6B-B5EFA9BFA734"),"Somoni", "Somoni"));
        currencies.add(new AccountType("TMT", UUID.fromString("893C0732-7D4D-4A34-957E-149CD5DF812E"),"Turkmenistan New Manat", "Turkmenistan New Manat"));
        currencies.add(new AccountType("TND", UUID.fromString("2E5998B2-B9B7-4373-9602-5ADBB4D695CC"),"Tunisian Dinar", "Tunisian Dinar"));
        currencies.add(new AccountType("TOP", UUID.fromString("6977845C-7FB5-4BA1-BAC3-76D6BF237515"),"Pa’anga", "Pa’anga"));
        currencies.add(new AccountType("TRY", UUID.fromString("FB1552C8-89D6-47F4-BAC8-396AD6144BBD"),"Türkische Lira", "Turkish Lira"));
        currencies.add(new AccountType("TTD", UUID.fromString("8CD865EC-A7B3-4DA1-80CC-9768AC9CFEDA"),"Trinidad and Tobago Dollar", "Trinidad and Tobago Dollar"));
        currencies.add(new AccountType("TWD", UUID.fromString("24C9AD0D-9FB5-4CB8-A1F3-E01BA57EC084"),"Taiwan Dollar", "New Taiwan Dollar"));
        currencies.add(new AccountType("TZS", UUID.fromString("1D598256-A67E-4EAA-969F-CB0F235C0C78"),"Tanzanian Shilling", "Tanzanian Shilling"));
        currencies.add(new AccountType("UAH", UUID.fromString("71ACEA48-07D0-44B9-AB74-C41A34A61A79"),"Ukrainische Hrywnja", "Ukraine Hryvnia"));
        currencies.add(new AccountType("UGX", UUID.fromString("F612C34C-6B08-4E0D-919E-7405CC443564"),"Uganda Shilling", "Uganda Shilling"));
        // This GUID literal is the same one the fallback step looks up, so that step always finds
        // this entry. If the two literals diverged, the fallback could leave defaultCurrency null.
        currencies.add(new AccountType("USD", UUID.fromString("4898B689-C1EF-463B-BFEB-03D144FCE815"),"US Dollar", "US Dollar"));
        currencies.add(new AccountType("UYU", UUID.fromString("02D0AB75-1B3D-4997-9DCD-6193A2BD78A3"),"Peso Uruguayo", "Peso Uruguayo"));
        currencies.add(new AccountType("UZS", UUID.fromString("73F2A8F8-71DF-4197-9B06-CB169752F412"),"Uzbekistan Sum", "Uzbekistan Sum"));
        currencies.add(new AccountType("VEF", UUID.fromString("70283061-1B61-4772-9A5B-F19DBC6CB177"),"Bolivar Fuerte", "Bolivar Fuerte"));
        currencies.add(new AccountType("VND", UUID.fromString("22BAE7FA-C341-4D15-BDE4-42075408DDFE"),"Vietnamesische Dong", "Vietnam Dong"));
        currencies.add(new AccountType("VUV", UUID.fromString("8669E836-74CF-4DFF-BDAA-9ADE182B0422"),"Vatu", "Vatu"));
        currencies.add(new AccountType("WST", UUID.fromString("8C99D081-4ABF-4545-AA8F-92EAD295B600"),"Tala", "Tala"));
        currencies.add(new AccountType("XAF", UUID.fromString("5A1BA0F7-463C-47A2-9035-BCC436E37F9F"),"CFA Franc BEAC", "CFA Franc BEAC"));
        currencies.add(new AccountType("XCD", UUID.fromString("020AB974-56E9-4E56-9D0A-77F66E3AD358"),"East Caribbean Dollar", "East Caribbean Dollar"));
        currencies.add(new AccountType("XOF", UUID.fromString("D4448CB6-E982-4472-8DC5-9CDEE25B0A8B"),"CFA Franc BCEAO", "CFA Franc BCEAO"));
        currencies.add(new AccountType("XPF", UUID.fromString("7E329166-07BC-4CD7-8F38-158E278A2320"),"CFP Franc", "CFP Franc"));
        currencies.add(new AccountType("YER", UUID.fromString("68D08915-B0A6-4E8D-9103-FD555EB26528"),"Yemeni Rial", "Yemeni Rial"));
        currencies.add(new AccountType("ZAR", UUID.fromString("64E4E0FF-6151-4D91-B1DE-406010C9DA6C"),"Rand", "Rand"));
        currencies.add(new AccountType("ZMK", UUID.fromString("69A0B09E-6032-416B-93F4-49ACF068BE41"),"Zambian Kwacha", "Zambian Kwacha"));
        currencies.add(new AccountType("ZWL", UUID.fromString("9AE2A821-F06F-4929-8B91-1B387EF888FF"),"Zimbabwe Dollar", "Zimbabwe Dollar"));

        // The GUID saved by an earlier setDefaultCurrency call. If nothing matches it below, for
        // example because it is null or belongs to no entry here, the first step leaves the
        // default unset.
        UUID defGuid = AppSettings.getDefaultCurrencyGuid();
        // The map and every entry object are created fresh for each instance, so isDefault flags
        // set here belong to this instance only.
        currencyMap = new OrderedMap<>();
        // Reset explicitly because the two later steps run only when this field is still null
        // after the matching loop.
        defaultCurrency = null;
        // One pass both fills the map and checks for the stored default, so the loop must not stop
        // at the first match; every entry still has to be added.
        for (AccountType curr : currencies) {
            currencyMap.put(curr.getGuid(),curr);
            // UUID.equals returns false for a null argument, so a missing stored GUID just means
            // no entry matches.
            if (curr.getGuid().equals(defGuid)) {
                defaultCurrency = curr;
                // The flag is set together with the field so that any code reading isDefault from
                // getCurrencies sees the same default as getDefaultCurrency.
                curr.isDefault = true;
            }
        }
        // Reached when the stored GUID matched nothing. The device locale's currency code is then
        // compared against each entry's code.
        if (defaultCurrency == null) {
            // No stored default: derive one from the device locale
            try {
                Locale l = Locale.getDefault();
                // If the locale has no country, a locale is built from the language with the
                // language uppercased as its country. For example "de" with no country becomes
                // de_DE, whose currency is EUR. If the uppercased language is not a valid country,
                // Currency.getInstance throws, and the catch below leaves the default unset. If
                // the country has no currency, getInstance returns null and the next line throws
                // inside the same try.
                Currency currency = Currency.getInstance(l.getCountry() ==null || l.getCountry().length() == 0 ? new Locale(l.getLanguage(), l.getLanguage().toUpperCase(l)) : l);
                // The ISO 4217 code, for example "CHF" for a fr_CH locale. It is matched against
                // the entry codes, not against GUIDs.
                String name = currency.getCurrencyCode();
                // Walks the local list in its written order, and break keeps the first entry whose
                // code matches. A code with no entry in the list leaves the default null for the
                // last step.
                for (AccountType curr : currencies) {
                    if (curr.getName().equals(name)) {
                        defaultCurrency = curr;
                        // The GUID of this locale-chosen default is not written to AppSettings
                        // here. It is saved only when setDefaultCurrency is called.
                        curr.isDefault = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Last resort when neither the stored GUID nor the locale produced a match. The GUID
        // looked up here is the one used by the US Dollar entry in the list.
        if (defaultCurrency == null) {
            // Fall back to US Dollar
            UUID defCGuid = UUID.fromString("4898B689-C1EF-463B-BFEB-03D144FCE815");
            // Searches by GUID, unlike the code match in the locale step. Because that GUID
            // appears in the list, this loop always ends with a match.
            for (AccountType curr : currencies) {
                if (curr.getGuid().equals(defCGuid)) {
                    defaultCurrency = curr;
                    curr.isDefault = true;
                    break;
                }
            }
        }
    }

    /**
     * Returns the entry chosen by the constructor or by the last effective setDefaultCurrency
     * call. Once the constructor has finished, the result is never null.
     */
    public AccountType getDefaultCurrency() {
        return defaultCurrency;
    }

    /**
     * A direct map lookup using the same GUIDs the constructor used as keys. Only entries from the
     * constructor's list can be found.
     */
    public AccountType getCurrency(UUID curUuid) {
        return currencyMap.get(curUuid);
    }

    /**
     * Requires a non-null argument, since getName is called on it. Whether anything changes is
     * decided by comparing codes, not GUIDs or object identity. Passing an entry with the current
     * code, even a different object, does nothing: no write to AppSettings and no event.
     */
    public void setDefaultCurrency(AccountType newDefaultCurrency) {
        if (!defaultCurrency.getName().equals(newDefaultCurrency.getName())) {
            // The old value is kept so listeners receive both the previous and the new default.
            AccountType lastDefaultCurrency = defaultCurrency;
            defaultCurrency = newDefaultCurrency;
            // Saved before the flags are rewritten and before listeners are told. A listener that
            // reads AppSettings therefore already sees the new GUID, and the next constructor call
            // selects this entry in its first step.
            AppSettings.setDefaultCurrencyGuid(defaultCurrency.getGuid());
            // Every entry's flag is recomputed by GUID, so exactly the map entry with the new GUID
            // ends up flagged. That holds even if the caller passed a different object with the
            // same GUID. The field, however, keeps the object that was passed in.
            for (AccountType accountType : currencyMap.valueList()) {
                accountType.isDefault = accountType.getGuid().equals(newDefaultCurrency.getGuid());
            }
            // Fired last, after the field, the stored GUID and all flags already reflect the new
            // default. Listeners registered with ObservableBase receive the property name
            // "DefaultCurrency" together with the old and new entries.
            this.firePropertyChanged("DefaultCurrency", lastDefaultCurrency, defaultCurrency);
        }
    }

    /**
     * Returns the default's code, the same string the locale step and setDefaultCurrency compare.
     * For example "EUR" after the locale step chose the entry for a de_DE locale.
     */
    public String getDefaultCurrencyCode() {
        return defaultCurrency.getName();
    }

    /**
     * Returns the map's values as its valueList provides them. These are the same entry objects
     * whose isDefault flags setDefaultCurrency rewrites.
     */
    public List<AccountType> getCurrencies() {
        return currencyMap.valueList();
    }
}
