package com.ixlator.android.cmpnsclient.service;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.cmpnsclient.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable settings for the push service; the Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
public class C2DMServiceConfiguration implements Parcelable {

	/**
	 * Constant string value for additional extras info for push mode
	 */
	public static final String C2DM_SERVICE_PUSH_MODE = "com.ixlator.push.mode";
	
	/**
	 * Constant string value for additional extras info for connection type
	 */
	public static final String C2DM_SERVICE_PUSH_CONNECTION_TYPE = "com.ixlator.push.connection.type";
	
	/**
	 * Constant string value for additional extras info for reconnection interval
	 */
	public static final String C2DM_SERVICE_PUSH_RECONNECTION_INTERVAL = "com.ixlator.push.reconnection.interval";
	
	/**
	 * Constant string value for additional extras info for tcp socket timeout
	 */
	public static final String C2DM_SERVICE_PUSH_TCP_TIMEOUT = "com.ixlator.push.tcp.timeout";
	
	public enum WifiMode{
		LOCK,
		UNLOCK
	}

	public enum CpuMode{
		LOCK,
		UNLOCK
	}

	public enum Mode{
		OS_2_1_AND_DOWN,
		OS_2_2_AND_UP
	}

    /**
	 * The language code string
	 */
	private final String language;

	/**
	 * The major version code
	 */
	private final int majorVersion;

	/**
	 * The minor version code
	 */
	private final int minorVersion;

	/**
	 * The patch version code
	 */
	private final int patchVersion;

	/**
	 * Name of the user account
	 */
	private final String userName;

	/**
	 * Address to receive push notification from
	 */
	private final List<CmpnsAddress> addresses;

	/**
	 * password to use to access encrypted information for TLS connection
	 */
	private final String tlsPassword;
	
	/**
	 * p12 resource index
	 */
	private final int p12Handle;
	
	/**
	 * interval of getting configuration
	 */
	private final long interval;
	
	/**
	 * the push connection mode
	 */
	private Mode pushMode;
	
	/**
	 * the senderId 
	 */
	private final String senderId;
	
	/**
	 * the wifi mode
	 */
	private WifiMode wifiMode;
	
	/**
	 * the cpu mode
	 */
	private CpuMode cpuMode;
	
	/**
	 * the socket and keep alive timeout
	 */
	private final int keepAliveTimeout;
	
	private final int logLevel;

	/**
	 * the flag to check if we close the connection after push notification
	 */
	private final boolean closeConnectionAfterPush;

	/**
	 * Fields are assigned once here; only the push mode can change later, through setMode.
	 */
	public C2DMServiceConfiguration(String language,
			int majorVersion,
			int minorVersion,
			int patchVersion,
			String pushmMode,
			String userName,
			List<CmpnsAddress> addresses,
			String password,
			int p12Handle,
			String senderId,
			String wifiMode,
			String cpuMode,
			long interval,
			int keepAliveTimeout,
			int logLevel,
			boolean closeCon
			,boolean staticPushEnabled
	) {
		this.language = language;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
		this.userName = userName;
		this.addresses = addresses;
		this.tlsPassword = password;
		this.p12Handle = p12Handle;
		this.senderId = senderId;
		// A null or unknown wifi mode name falls back to UNLOCK, so no wifi lock is taken.
		try {
			this.wifiMode = WifiMode.valueOf(wifiMode);
		} catch (Throwable e) {
			this.wifiMode = WifiMode.UNLOCK;
		}
		// A null or unknown cpu mode name falls back to LOCK, so wake locks are taken by default.
		try {
			this.cpuMode = CpuMode.valueOf(cpuMode);
		} catch (Throwable e) {
			this.cpuMode = CpuMode.LOCK;
		}
		this.keepAliveTimeout = keepAliveTimeout;
		this.logLevel = logLevel;
		this.interval = interval;
		// A null or "AUTO" mode is resolved from the OS version: level 7 or lower gives
		// OS_2_1_AND_DOWN, anything higher gives OS_2_2_AND_UP.
		if (pushmMode == null || pushmMode.equalsIgnoreCase("AUTO")) {
			if (DeviceUtils.isCurrentVersionLowerOrEqualTo(Build.VERSION_CODES.ECLAIR_MR1)) {
				this.pushMode = Mode.OS_2_1_AND_DOWN;
			} else {
				this.pushMode = Mode.OS_2_2_AND_UP;
			}
		} else {
			// Any other value must match a Mode name exactly, including case, or
			// IllegalArgumentException is thrown.
			this.pushMode = Mode.valueOf(pushmMode);
		}
		this.closeConnectionAfterPush = closeCon;
		this.staticCallInfoEnabled = staticPushEnabled;
	}


    /**
     * Reads in the same order as writeToParcel; adding a field means inserting it at the same
     * position in both methods.
     */
    public C2DMServiceConfiguration(Parcel p) {
        this.language     = p.readString();
        this.majorVersion = p.readInt();
        this.minorVersion = p.readInt();
        this.patchVersion = p.readInt();
        this.userName     = p.readString();

        this.addresses = new ArrayList<CmpnsAddress>();
        p.readTypedList(this.addresses, CmpnsAddress.CREATOR);

        this.tlsPassword      = p.readString();
        this.p12Handle        = p.readInt();
        this.interval         = p.readLong();
        // Enum names are stored as strings and must round-trip through valueOf; a null name here
        // would throw.
        this.pushMode         = Mode.valueOf(p.readString());
        this.senderId         = p.readString();
        this.wifiMode         = WifiMode.valueOf(p.readString());
        this.cpuMode          = CpuMode.valueOf(p.readString());
        this.keepAliveTimeout = p.readInt();
        this.logLevel         = p.readInt();
        // Booleans travel as ints: 1 means true and any other value means false.
        this.closeConnectionAfterPush = p.readInt() == 1;
        this.staticCallInfoEnabled    = p.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.language);
        out.writeInt(this.majorVersion);
        out.writeInt(this.minorVersion);
        out.writeInt(this.patchVersion);
        out.writeString(this.userName);
        out.writeTypedList(this.addresses);
        out.writeString(this.tlsPassword);
        out.writeInt(this.p12Handle);
        out.writeLong(this.interval);
        // pushMode, wifiMode and cpuMode are never null after construction, so toString is safe to
        // call here.
        out.writeString(this.pushMode.toString());
        out.writeString(this.senderId);
        out.writeString(this.wifiMode.toString());
        out.writeString(this.cpuMode.toString());
        out.writeInt(this.keepAliveTimeout);
        out.writeInt(this.logLevel);

        out.writeInt(this.closeConnectionAfterPush ? 1 : 0);
        out.writeInt(this.staticCallInfoEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<C2DMServiceConfiguration> CREATOR = new Parcelable.Creator<C2DMServiceConfiguration>() {
    	@Override
        public C2DMServiceConfiguration createFromParcel(Parcel p) {
            return new C2DMServiceConfiguration(p);
        }

        @Override
        public C2DMServiceConfiguration[] newArray(int size) {
            return new C2DMServiceConfiguration[size];
        }
    };

	/**
	 * Gets the value of the language property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Gets the value of the majorVersion property.
	 * 
	 * @return the major version
	 * 
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Gets the value of the minorVersion property.
	 * 
	 * @return the minor version
	 * 
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Gets the value of the patchVersion property.
	 * 
	 * @return the patch version
	 * 
	 */
	public int getPatchVersion() {
		return patchVersion;
	}

	/**
	 * Gets the value of the userName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Gets the value of the addresses property.
	 *
	 * @return possible object is {@link List<CmpnsAddress> }
	 *
	 */
	public List<CmpnsAddress> getAddresses() {
		return addresses;
	}

	/**
	 * Gets the value of the tlsPassword property.
	 * 
	 * @return object - the TLS password
	 * 
	 */
	public String getTlsPassword() {
		return tlsPassword;
	}
	
	/**
	 * get p12 resource
	 */
	public int getP12Handle() {
		return p12Handle;
	}

	/**
	 * get interval of getting configuration
	 * @return time - the time 
	 */
	public long getInterval(){
		return interval;
	}
	
	/**
	 * get push mode
	 */
	public Mode getMode() {
		return pushMode;
	}
	
	/**
	 * set push mode
	 */
	public void setMode(C2DMServiceConfiguration.Mode mode) {
		pushMode = mode;
	}
	
	/**
	 * get senderId
	 * @return String
	 */
	public String getSenderId() {
		return senderId;
	}
	
	/**
	 * get WifiMode
	 * @return WifiMode
	 */
	public WifiMode getWifiMode() {
		return wifiMode;
	}
	
	/**
	 * get CpuMode
	 * @return CpuMode
	 */
	public CpuMode getCpuMode() {
		return cpuMode;
	}
	
	/**
	 * get keep alive sending timeout
	 * @return keepAliveTimeout
	 */
	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}
	
	/**
	 * the log level
	 */
	public int getLogLevel() {
		return logLevel;
	}

	/**
	 * the flag to check if we close the connection after push notification
	 */
	public boolean isCloseConnectionAfterPush() {
		return closeConnectionAfterPush;
	}

	private final boolean staticCallInfoEnabled;

	/**
	 * the flag - whether call information is sent with the push
	 */
	public boolean isStaticCallInfoEnabled() {
		return staticCallInfoEnabled;
	}

	@Override
	public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("C2DMServiceConfiguration");
        sb.append("{language='").append(language).append('\'');
        sb.append(", majorVersion=").append(majorVersion);
        sb.append(", minorVersion=").append(minorVersion);
        sb.append(", patchVersion=").append(patchVersion);
        sb.append(", userName='").append(userName).append('\'');
        // The TLS password is masked in this text, since callers log this string.
        sb.append(", tlsPassword=").append(tlsPassword == null ? "null" : "****");
        sb.append(", interval=").append(interval);
        sb.append(", mode=").append(pushMode);
        sb.append(", senderId=").append(senderId);
        sb.append(", wifiMode=").append(wifiMode);
        sb.append(", cpuMode=").append(cpuMode);
        sb.append(", keepAliveTimeout=").append(keepAliveTimeout);
        sb.append(", logLevel=").append(logLevel);
        int i = 0;
        for(CmpnsAddress address : addresses) {
            i++;
            sb.append(", address").append(i).append("=").append(address.ip + ":" + address.port);
        }
        sb.append('}');
		return sb.toString();
	}


}
