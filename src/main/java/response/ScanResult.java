/*
 * Classifies one reply string into a numeric result code and fills only the fields the matching
 * branch needs, so callers read getCode first to know which getters hold data. The constructor
 * tests prefixes and substrings in a fixed order and the first match wins: quoted true/false,
 * 400/300/200, haslocation and barcode markers, then JSON containing serial_id, status or
 * validity, and otherwise generic JSON classified by its keys. Parse failures give code 1, except
 * a broken serial_id reply, which gives 13. Fields the chosen branch does not set keep their
 * defaults of null, 0 or 0.0.
 */
package response;

import android.location.Address;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.data.ModificationDateStore;
import app.data.ProductRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanResult {
    /**
     * Kept only for serial_id and validity replies; null for every other branch.
     */
    private String raw;
    private String buttonText;
    private String logoText;
    /**
     * Shared by two branches: it holds the geocoded address text for code 9, but the server
     * message text for codes 6, 15 and 16.
     */
    private String formattedAddress;
    /**
     * Stays 0 when generic JSON matches none of the expected keys, e.g. a one-key object other
     * than last_change_time or message.
     */
    private int code;
    /**
     * Filled only by the status branch (codes 8 and 9).
     */
    private double lon = 0.0;
    private double lat = 0.0;
    /**
     * Built only for an OK status with at least one result.
     */
    private Address address = null;
    private ModificationDateStore changeInfo;
    private ProductRecord properties;
    private int productId;
    private String manufactureDate;
    private String expiryDate;

    public ScanResult(final String response) {
        // A null reply is treated like the 400 marker.
        if (response == null) {
            code = 1;
        } else if (response.startsWith("\"true\"")) {
            code = 10;
        } else if (response.startsWith("\"false\"")) {
            code = 11;
        } else if (response.startsWith("400")) {
            code = 1;
        } else if (response.startsWith("300")) {
            code = 2;
        } else if (response.startsWith("200")) {
            code = 3;
        } else if (response.startsWith("haslocation")) {
            code = 4;
        } else if (response.startsWith("Barcode") || response.startsWith("barcode") || response.startsWith("BARCODE")) {
            code = 13;
        } else if (response.contains("serial_id")) {
            raw = response;
            try {
                final JSONObject scanRes = new JSONObject(response);
                // Each getter throws on a missing key, which sends the reply to code 13; fields
                // assigned before the failing key keep their values.
                final boolean activated = scanRes.getBoolean("activated");
                final boolean deactivated = scanRes.getBoolean("deactivated");
                manufactureDate = scanRes.getString("manufacture_date");
                expiryDate = scanRes.getString("expiry_date");
                // For a JSON null, Android's org.json getString returns the text "null", which is
                // replaced by N/A.
                if (manufactureDate.equals("null")) {
                    manufactureDate = "N/A";
                }
                if (expiryDate.equals("null")) {
                    expiryDate = "N/A";
                }
                // Example: activated true and deactivated false give 12; both true gives 14, as
                // does activated false.
                if (activated && !deactivated) {
                    code = 12;
                } else {
                    code = 14;
                }
                // Read after code is set, so a missing product_id still ends in 13 through the
                // catch.
                productId = scanRes.getInt("product_id");
            } catch (final JSONException e) {
                code = 13;
                e.printStackTrace();
            }
        } else if (response.contains("status")) {
            try {
                final JSONObject scanRes = new JSONObject(response);
                final String st = scanRes.getString("status");
                // Substring test: any status text containing success gives 8 and takes lat and lon
                // from the top level of the reply.
                if (st.contains("success")) {
                    code = 8;
                    lat = scanRes.getDouble("lat");
                    lon = scanRes.getDouble("lon");
                } else if (st.contains("OK")) {
                    code = 9;
                    final JSONArray results = scanRes.getJSONArray("results");
                    if (results.length() > 0) {
                        address = new Address(Locale.getDefault());
                        formattedAddress = results.getJSONObject(0).optString("formatted_address");
                        address.setFeatureName(formattedAddress);
                        final JSONArray addrComp = results.getJSONObject(0).getJSONArray("address_components");
                        for (int a = 0; a < addrComp.length(); a++) {
                            final JSONObject resultAddress = addrComp.getJSONObject(a);
                            final JSONArray addressData = resultAddress.getJSONArray("types");
                            final ArrayList<String> data = new ArrayList<>();
                            for (int b = 0; b < addressData.length(); b++) {
                                data.add(addressData.getString(b));
                            }
                            // The types array is flattened to its list text, e.g. ["postal_code"]
                            // becomes "[postal_code]", and matched by substring; per component the
                            // first matching branch wins, so a component typed ["locality",
                            // "political"] sets locality only.
                            final String finalData = data.toString();
                            data.clear();
                            // The brackets require postal_code to be the only type: "[postal_code,
                            // x]" and "[postal_code_prefix]" do not match.
                            if (finalData.contains("[postal_code]")) {
                                address.setPostalCode(resultAddress.optString("short_name"));
                                address.setAddressLine(4, resultAddress.optString("short_name"));
                            } else if (finalData.contains("country")) {
                                address.setCountryCode(resultAddress.optString("short_name"));
                                address.setAddressLine(5, resultAddress.optString("short_name"));
                            } else if (finalData.contains("street_number")) {
                                address.setAddressLine(0, resultAddress.optString("short_name"));
                            } else if (finalData.contains("route")) {
                                address.setAddressLine(1, resultAddress.optString("short_name"));
                            } else if (finalData.contains("locality")) {
                                address.setLocality(resultAddress.optString("short_name"));
                                address.setAddressLine(2, resultAddress.optString("short_name"));
                            } else if (finalData.contains("neighborhood")) {
                                // A neighborhood fills locality only when no earlier component set
                                // it; a later locality component still overwrites it.
                                if (address.getLocality() == null) {
                                    address.setLocality(resultAddress.optString("short_name"));
                                    address.setAddressLine(2, resultAddress.optString("short_name"));
                                }
                            } else if (finalData.contains("administrative_area_level_1")) {
                                address.setAdminArea(resultAddress.optString("short_name"));
                                address.setAddressLine(3, resultAddress.optString("short_name"));
                            }
                        }
                        // optString yields an empty string when formatted_address is absent, which
                        // triggers this fallback.
                        if (address.getFeatureName() == null || address.getFeatureName().length() == 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int a = 0; a <= address.getMaxAddressLineIndex(); a++) {
                                sb.append(address.getAddressLine(a));
                                sb.append(" ");
                            }
                            address.setFeatureName(sb.toString());
                        }
                        // A missing geometry or location throws and sets code 1, although address
                        // has already been built by then.
                        final JSONObject geometry = results.getJSONObject(0).getJSONObject("geometry");
                        final JSONObject location = geometry.getJSONObject("location");
                        lat = location.getDouble("lat");
                        lon = location.getDouble("lng");
                        address.setLatitude(lat);
                        address.setLongitude(lon);
                    } else {
                        // An OK status with an empty results array counts as a failure.
                        code = 1;
                    }
                } else {
                    code = 1;
                }
            } catch (final JSONException e) {
                code = 1;
            }
        } else if (response.contains("validity")) {
            try {
                raw = response;
                final JSONObject scanRes = new JSONObject(response);
                // Only the text of validity matters: any value containing true gives 10, anything
                // else 11.
                final String val = scanRes.getString("validity");
                if (val.contains("true")) {
                    code = 10;
                } else {
                    code = 11;
                }
            } catch (JSONException e) {
                code = 1;
            }
        } else {
            try {
                changeInfo = null;
                properties = null;
                final JSONObject resp = new JSONObject(response);
                // A one-key object is a timestamp (code 5) or a message; messages are split by
                // substring, with Report tested first, so "Report error" gives 15, not 16.
                if (resp.length() == 1) {
                    if (resp.has("last_change_time")) {
                        code = 5;
                        changeInfo = new ModificationDateStore();
                        changeInfo.setLastModified(resp.getString("last_change_time"));
                    } else if (resp.has("message")) {
                        formattedAddress = resp.getString("message");
                        if (formattedAddress.contains("Report")) {
                            code = 15;
                        } else if (formattedAddress.contains("ERROR") || formattedAddress.contains("error")) {
                            code = 16;
                        } else {
                            code = 6;
                        }
                    }
                } else {
                    // product_id is tested before application_id, so an object holding both
                    // becomes a product record.
                    if (resp.has("product_id")) {
                        code = 17;
                        properties = new ProductRecord();
                        final Iterator<String> items = resp.keys();
                        while (items.hasNext()) {
                            final String key = items.next();
                            final Object value = resp.get(key);
                            // Each value is stored as text chosen by its runtime class name;
                            // nested objects, arrays, JSON null and any other class are stored as
                            // an empty string.
                            final String type = value.getClass().getSimpleName();
                            if (type.equalsIgnoreCase("Integer")) {
                                properties.putValue(key, Integer.toString((int) value));
                            } else if (type.equalsIgnoreCase("Long")) {
                                properties.putValue(key, Long.toString((long) value));
                            } else if (type.equalsIgnoreCase("Float")) {
                                properties.putValue(key, Float.toString((float) value));
                            } else if (type.equalsIgnoreCase("Double")) {
                                properties.putValue(key, Double.toString((double) value));
                            } else if (type.equalsIgnoreCase("Boolean")) {
                                properties.putValue(key, Boolean.toString((boolean) value));
                            } else if (type.equalsIgnoreCase("String")) {
                                properties.putValue(key, (String) value);
                            } else {
                                properties.putValue(key, "");
                            }
                        }
                    } else if (resp.has("application_id")) {
                        code = 7;
                        changeInfo = new ModificationDateStore();
                        // top_logo and scan_button hold Base64 text decoded as UTF-8; a missing
                        // scan_button sets code 1 after logoText is already filled.
                        final byte[] logoBytes = Base64.decode(resp.getString("top_logo"), Base64.DEFAULT);
                        logoText = new String(logoBytes, StandardCharsets.UTF_8);
                        final byte[] buttonBytes = Base64.decode(resp.getString("scan_button"), Base64.DEFAULT);
                        buttonText = new String(buttonBytes, StandardCharsets.UTF_8);
                    }
                }
            } catch (final JSONException e) {
                code = 1;
            }
        }
    }

    public Address getAddress() {
        return address;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getChangeTime() {
        // Meaningful only for codes 5 and 7, the only branches that create changeInfo.
        return changeInfo.getLastModifiedText();
    }

    public int getCode() {
        return code;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getLogoText() {
        return logoText;
    }

    public ProductRecord getProperties() {
        // Non-null only for code 17.
        return properties;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public int getProductId() {
        // Stays 0 unless a serial_id reply was parsed through product_id.
        return productId;
    }

    public String getManufactureDate() {
        return manufactureDate;
    }

    public String getRaw() {
        return raw;
    }
}
