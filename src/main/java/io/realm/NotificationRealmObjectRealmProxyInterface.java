/*
 * Declares a realmGet$/realmSet$ accessor pair for each of eleven stored notification fields:
 * type, name, time, image bytes, serial number, latitude and longitude as floats, locationON,
 * timeON, organization name and saved.
 */
package io.realm;

public interface NotificationRealmObjectRealmProxyInterface {
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    /**
     * time is held as a long; the interface does not fix its unit.
     */
    public long realmGet$time();
    public void realmSet$time(long value);
    /**
     * image is stored as a raw byte array and carries no format information.
     */
    public byte[] realmGet$image();
    public void realmSet$image(byte[] value);
    public String realmGet$serialNumber();
    public void realmSet$serialNumber(String value);
    public float realmGet$latitude();
    public void realmSet$latitude(float value);
    public float realmGet$longitude();
    public void realmSet$longitude(float value);
    public boolean realmGet$locationON();
    public void realmSet$locationON(boolean value);
    public boolean realmGet$timeON();
    public void realmSet$timeON(boolean value);
    public String realmGet$organizationName();
    public void realmSet$organizationName(String value);
    public boolean realmGet$saved();
    public void realmSet$saved(boolean value);
}
