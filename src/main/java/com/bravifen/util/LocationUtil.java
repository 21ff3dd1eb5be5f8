/*
 * Computes great-circle distances in metres and builds TM_Geo_Info protobuf messages from a device
 * location. Coordinates are always set, and a readable address is added only when requested and
 * found. That address comes from the Android Geocoder, from BDLocation's own fields, or, for
 * location type 61, from a JSON geocoder web request. All three paths share the same address rule:
 * province, city, district and street are joined with tabs, empty parts are dropped, and the city
 * is omitted when it equals the province. Failures are printed and swallowed, leaving a message
 * that holds only coordinates.
 */
package com.bravifen.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.bravifen.model.protoBuf.TalpicModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LocationUtil {

    private static final double RAD = Math.PI / 180.0; // 角度转弧度
    /**
     * The radius is in metres, so distanceOfTwoPoint returns metres.
     */
    private static final double EARTH_RE = 6371004.0; // 地球的平均半径：

    /**
     * 方法描述： 获取地球上两个点之间的距离 返回值 ：距离
     */
    public static synchronized double distanceOfTwoPoint(
    		double srcLatitude,
            double srcLongitude,
            double desLatitude,
            double descLongitude) {

        double RlatA = srcLatitude * RAD;
        double RlonA = srcLongitude * RAD;
        double RlatB = desLatitude * RAD;
        double RlonB = descLongitude * RAD;
        // Uses the spherical law of cosines; Math.min stops rounding from pushing the cosine above
        // 1, where acos would give NaN. Two equator points 1 degree apart give acos(cos 1°) ≈
        // 0.017453 rad ≈ 111195 m.
        double dis = EARTH_RE * Math.acos(Math.min(1.0, Math.sin(RlatA) * Math.sin(RlatB)
                + Math.cos(RlatA) * Math.cos(RlatB) * Math.cos(RlonB - RlonA)));

        return dis;
    }
    
    public static synchronized TalpicModel.TM_Geo_Info getAddressByGeoCoder(Location loc,
            Context context, boolean getlocation) {
    	double flatitude = loc.getLatitude();
    	double flongitude = loc.getLongitude();
    	TalpicModel.TM_Geo_Info.Builder gbuilder = TalpicModel.TM_Geo_Info.newBuilder();
    	

        gbuilder.setFLatitude(flatitude);
        gbuilder.setFLongitude(flongitude);

        // get location
        if (getlocation) {
            Geocoder gc = new Geocoder(context);
            List<Address> addList = null;

            try {
                // At most one result is requested; any exception leaves addList null, so only
                // coordinates are returned.
                addList = gc.getFromLocation(flatitude, flongitude, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (addList != null && addList.size() > 0) {
                // Each iteration overwrites the same builder fields, so if several addresses came
                // back the last one would win.
                for (int i = 0; i < addList.size(); ++i) {
                    Address add = addList.get(i);

                    String[] adds;
                    String prov = add.getAdminArea();
                    String city = add.getLocality();
					String district = add.getSubLocality();
					String street = add.getThoroughfare();
					// When the province equals the city, the city is left out: province "A", city
					// "A", district "B" and empty street give "A\tB".
					if (prov != null && prov.equals(city)) {						
	                    adds = new String[] {
	                		prov, district, street
	                    };
					} else {
	                    adds = new String[] {
	                	    prov, city, district, street
	                    };
					}

                    StringBuffer sb = new StringBuffer();
                    for (String location : adds) {
                        if (StringUtils.isNotEmpty(location)) {
                            if (sb.length() > 0) {
                                sb.append("\t");
                            }
                            sb.append(location);
                        }
                    }

                    if (StringUtils.isNotEmpty(prov)) {
                    	gbuilder.setFProvName(prov);
                    }
                    if (StringUtils.isNotEmpty(city)) {
                    	gbuilder.setFCityName(city);
                    }
                    // The modification time is set only when an address was filled in, so
                    // coordinate-only results carry no date.
                    gbuilder.setFMdate(System.currentTimeMillis());
                    gbuilder.setFLocation(sb.toString());
                }
            }
        }
        return gbuilder.build();
    }
    
    public static synchronized TalpicModel.TM_Geo_Info getTalpicGeoInfoByBaidu(BDLocation bdLoc, boolean getlocation) {
    	TalpicModel.TM_Geo_Info.Builder gbuilder = TalpicModel.TM_Geo_Info.newBuilder();

    	double flatitude = bdLoc.getLatitude();
    	double flongitude = bdLoc.getLongitude();
    	
        gbuilder.setFLatitude(flatitude);
        gbuilder.setFLongitude(flongitude);

        // get location
        if (getlocation) {
        	
        	// Type 61 skips the BDLocation address fields and performs a blocking HTTP request
        	// instead, so this method must not run on the Android main thread.
        	if (bdLoc.getLocType() != 61) {

                String prov = bdLoc.getProvince();
                String city = bdLoc.getCity();
				String district = bdLoc.getDistrict();
				String street = bdLoc.getStreet();

                String[] adds;
				if (prov != null && prov.equals(city)) {					
                    adds = new String[] {
                		prov, district, street
                    };
				} else {
                    adds = new String[] {
                	    prov, city, district, street
                    };
				}

                StringBuffer sb = new StringBuffer();
                for (String location : adds) {
                    if (StringUtils.isNotEmpty(location)) {
                        if (sb.length() > 0) {
                            sb.append("\t");
                        }
                        sb.append(location);
                    }
                }

                if (StringUtils.isNotEmpty(prov)) {
                	gbuilder.setFProvName(prov);
                }
                if (StringUtils.isNotEmpty(city)) {
                	gbuilder.setFCityName(city);
                }
                gbuilder.setFMdate(System.currentTimeMillis());
                gbuilder.setFLocation(sb.toString());
            
        	} else {
            	// 网络连接
    			DefaultHttpClient httpClient = new DefaultHttpClient();
    			try {
    				// Locale.US makes %f print a '.' decimal separator with six decimals whatever
    				// the device locale, as the query string requires.
    				HttpGet getUrl = new HttpGet(
    						String.format(Locale.US, "http://api.map.baidu.com/geocoder?location=%f,%f&output=json&key=%s", 
    								flatitude, 
    								flongitude, 
    								"YOUR_BAIDU_MAP_KEY"));
    				HttpResponse resp = httpClient
    						.execute(getUrl);

    				// Only an HTTP 200 response is read; any other status leaves the message with
    				// coordinates only.
    				if (resp.getStatusLine().getStatusCode() == 200) {
    					HttpEntity entity = resp.getEntity();

    					if (entity != null) {
    						BufferedReader bufReader = new BufferedReader(
    								new InputStreamReader(entity.getContent()));
    						StringBuffer sb = new StringBuffer();
    						String result = "";
    						while ((result = bufReader.readLine()) != null) {
    							sb.append(result);
    						}
    						
    						bufReader.close();
    						
    				    	JSONObject json = new JSONObject(sb.toString());
    				    	String status = json.getString("status");
    				    	// Address fields are applied only when the JSON status is "OK",
    				    	// compared case-insensitively. getJSONObject and getString throw when
    				    	// a key is absent, and the outer catch absorbs that.
    				    	if ("OK".equalsIgnoreCase(status)) { 
    				    		JSONObject res = json.getJSONObject("result");
    				    		JSONObject com = null;
    				    		if (res != null) {
    				    			com = res.getJSONObject("addressComponent");
    				    		}
    				    		
    				    		if (com != null) {
    				    			String prov = com.getString("province");
    				    			String city = com.getString("city");
    				    			String district = com.getString("district");	
    				    			String street = com.getString("street");

                                    String[] adds;
                				    if (prov != null && prov.equals(city)) {					
                                        adds = new String[] {
                                		    prov, district, street
                                        };
                				    } else {
                                        adds = new String[] {
                                	        prov, city, district, street
                                        };
                				    }

                                    StringBuffer sb2 = new StringBuffer();
                                    for (String location : adds) {
                                        if (StringUtils.isNotEmpty(location)) {
                                            if (sb2.length() > 0) {
                                                sb2.append("\t");
                                            }
                                            sb2.append(location);
                                        }
                                    }

                                    if (StringUtils.isNotEmpty(prov)) {
                                	    gbuilder.setFProvName(prov);
                                    }
                                    if (StringUtils.isNotEmpty(city)) {
                                	    gbuilder.setFCityName(city);
                                    }
                                    gbuilder.setFMdate(System.currentTimeMillis());
                                    gbuilder.setFLocation(sb2.toString());
    				    		}

    				    	}
    					}
    				}
    			} catch (Exception e) {
    				// Network, I/O and JSON errors are printed only; the coordinates set earlier
    				// are still returned.
    				e.printStackTrace();
    			} finally {
    				// Runs on both success and failure so the client's connections are released
    				// after every request.
    				httpClient.getConnectionManager().shutdown();
    			}
            }
        }
        return gbuilder.build();
    }
    
    public static boolean isSameLocation(BDLocation bdLoc1,BDLocation bdLoc2) {
       // Compares coordinates with exact double equality, so positions differing by any rounding
       // amount count as different locations.
       return bdLoc1.getLatitude()==bdLoc2.getLatitude() && bdLoc1.getLongitude() == bdLoc2.getLongitude();
    }
}
