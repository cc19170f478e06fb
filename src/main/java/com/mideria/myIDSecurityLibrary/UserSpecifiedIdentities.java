package com.mideria.myIDSecurityLibrary;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * List of identities known to the phone, kept in external storage.
 */
final public class UserSpecifiedIdentities {

	/**
	 * A HashMap of identity names to identities.
	 * 
	 * Will be serialized with ObjectOutputStream and Base64
	 */
	private static class UserSpecifiedIdentityMap extends HashMap<String, UserSpecifiedIdentity> {
		/**
		 * The serialVersionUID must not change. Data already in storage carries this value, and a
		 * different one makes reading fail with InvalidClassException.
		 */
		private static final long serialVersionUID = -7301210172030320133L;
		
		/**
		 * Add an identity to the map
		 * 
		 * where not already present
		 * @param identityName Identity name to make known
		 * @param isKnownToIdentityAgent Flag whether it's known to the identity agent
		 */
		private void addIdentity(final String identityName, final boolean isKnownToIdentityAgent) {
			// An existing entry is left as it is, so its name mappings and known flag survive a
			// repeat call. The outer addIdentity is what replaces the flag.
			if (!this.containsKey(identityName)) {
				UserSpecifiedIdentity userSpecifiedIdentity = new UserSpecifiedIdentity();
				userSpecifiedIdentity.addIsKnownToIdentityAgent(isKnownToIdentityAgent);
				this.put(identityName, userSpecifiedIdentity);
			}
		}

		/**
		 * Get an identity from the map
		 * @param identityName name of identity to find
		 * @return the UserSpecifiedIdentity if found in the map, null otherwise
		 */
		public UserSpecifiedIdentity getIdentity(String identityName) {
			return this.get(identityName);
		}
		
		/**
		 * Remove an identity from the map
		 * @param identityName name of identity to remove
		 */
		public void removeIdentity(String identityName) {
			this.remove(identityName);
		}
		
	}
	
	/**
	 * A HashMap of string keys to string values.
	 * 
	 * Will be serialized with ObjectOutputStream and Base64
	 */
	private static class UserSpecifiedIdentityAttributes extends HashMap<String, String> {
		/**
		 * Fixed for the same reason as the identity map: stored data must keep deserializing.
		 */
		private static final long serialVersionUID = 6956147266622646554L;
		
	}
	
	/**
	 * A HashMap of attribute group keys (such as CONTAINER_TO_USER_NAME) to their attributes
	 * 
	 * Will be serialized with ObjectOutputStream and Base64
	 */
	private static class UserSpecifiedIdentity extends HashMap<String, UserSpecifiedIdentityAttributes> {
		/**
		 * Fixed for the same reason as the identity map: stored data must keep deserializing.
		 */
		private static final long serialVersionUID = -7901659932650183781L;
		
		/**
		 * Add a container default name mapping
		 * @param containerName Original container name
		 * @param defaultName Default common name
		 */
		private void addContainerDefaultNameMapping (final String containerName, final String defaultName) {
			// Only the key is lowercased, and with Locale.ENGLISH so the result does not depend on
			// the device locale. For example, "MyCard" and "MYCARD" both become "mycard", and the
			// later one overwrites the earlier.
			this.getDefaultContainerNameMapping().put(containerName.toLowerCase(Locale.ENGLISH), defaultName);
		}
		
		/**
		 * Add a container name internal mapping
		 * 
		 * This maps from the container name to the key chain internal name.
		 *  
		 * @param containerName Original container name
		 * @param keychainInternalName Key chain internal name.
		 */
		private void addContainerKeyChainInternalNameMapping (final String containerName, final String keychainInternalName) {
			this.getKeyChainInternalNameMapping().put(containerName.toLowerCase(Locale.ENGLISH), keychainInternalName);
		}
		
		/**
		 * Add a container name mapping
		 * @param containerName Original container name
		 * @param userName Common name
		 */
		private void addContainerNameMapping (final String containerName, final String userName) {
			this.getContainerNameMapping().put(containerName.toLowerCase(Locale.ENGLISH), userName);
		}
		
		/**
		 * Add whether this is known to the identity agent
		 * @param isKnownToIdentityAgent Flag whether it's known to the identity agent
		 */
		private void addIsKnownToIdentityAgent(final boolean isKnownToIdentityAgent) {
			UserSpecifiedIdentityAttributes isKnownMap = new UserSpecifiedIdentityAttributes();
			// Attribute maps hold only strings, so the flag is stored as "true" or "false" and
			// parsed back by getIsKnownToIdentityAgent.
			isKnownMap.put("isKnown", Boolean.toString(isKnownToIdentityAgent));
			// put replaces any earlier flag group under this key.
			this.put(IS_KNOWN_TO_IDENTITY_AGENT, isKnownMap);
		}
		
		/**
		 * Get an instance of the attributes with it being lazily created
		 * @return the UserSpecifiedIdentityAttributes
		 */
		private UserSpecifiedIdentityAttributes getContainerNameMapping() {
			// The created group is stored in the identity. Callers that change the returned map
			// therefore change the stored data, and even a plain read adds an empty group.
			UserSpecifiedIdentityAttributes userSpecifiedIdentityAttributes = this.get(CONTAINER_TO_USER_NAME);
			
			if (userSpecifiedIdentityAttributes == null) {
				userSpecifiedIdentityAttributes = new UserSpecifiedIdentityAttributes();
				this.put(CONTAINER_TO_USER_NAME, userSpecifiedIdentityAttributes);
			}
			
			return userSpecifiedIdentityAttributes;
		}

		/**
		 * Get an instance of the default attributes with it being lazily created
		 * @return the UserSpecifiedIdentityAttributes
		 */
		private UserSpecifiedIdentityAttributes getDefaultContainerNameMapping() {
			UserSpecifiedIdentityAttributes userSpecifiedIdentityAttributes = this.get(CONTAINER_TO_DEFAULT_USER_NAME);
			
			if (userSpecifiedIdentityAttributes == null) {
				userSpecifiedIdentityAttributes = new UserSpecifiedIdentityAttributes();
				this.put(CONTAINER_TO_DEFAULT_USER_NAME, userSpecifiedIdentityAttributes);
			}
			
			return userSpecifiedIdentityAttributes;
		}
		
		/**
		 * Get whether this is known to the identity agent
		 * @return true if known, false otherwise
		 */
		private boolean getIsKnownToIdentityAgent() {
			UserSpecifiedIdentityAttributes isKnownMap = this.get(IS_KNOWN_TO_IDENTITY_AGENT);
			
			// An identity with no flag group, such as one after removeIsKnownToIdentityAgent,
			// reports false.
			if (isKnownMap == null) {
				return false;
			}
			
			// Boolean.valueOf gives true only for "true" in any case, and false for null or any
			// other text.
			return Boolean.valueOf(isKnownMap.get("isKnown"));
		}
		
		
		/**
		 * Get an instance of the attributes with it being lazily created
		 * @return the UserSpecifiedIdentityAttributes
		 */
		private UserSpecifiedIdentityAttributes getKeyChainInternalNameMapping() {
			UserSpecifiedIdentityAttributes userSpecifiedIdentityAttributes = this.get(CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME);
			
			if (userSpecifiedIdentityAttributes == null) {
				userSpecifiedIdentityAttributes = new UserSpecifiedIdentityAttributes();
				this.put(CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME, userSpecifiedIdentityAttributes);
			}
			
			return userSpecifiedIdentityAttributes;
		}
		
		/**
		 * Remove whether this was known to the identity agent
		 */
		private void removeIsKnownToIdentityAgent() {
			this.remove(IS_KNOWN_TO_IDENTITY_AGENT);
		}
		
	}

	/**
	 * Key for the internal map of which containers map to which real user names
	 */
	private static final String CONTAINER_TO_USER_NAME = "CONTAINER_TO_USER_NAME";
	
	/**
	 * Key for the internal map of which containers map to which key chain internal names
	 */
	private static final String CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME = "CONTAINER_TO_KEY_CHAIN_INTERNAL_NAME";
	
	/**
	 * Key for the internal map of which containers map to which default names
	 */
	private static final String CONTAINER_TO_DEFAULT_USER_NAME = "CONTAINER_TO_DEFAULT_USER_NAME";
	
	/**
	 * Key for whether it's known to the identity agent
	 */
	private static final String IS_KNOWN_TO_IDENTITY_AGENT = "IS_KNOWN_TO_IDENTITY_AGENT";
	
	/**
	 * Map of identity names to identities
	 */
	private UserSpecifiedIdentityMap identities = new UserSpecifiedIdentityMap();
	
	/**
	 * Constructor
	 */
	public UserSpecifiedIdentities () {
		super();
		
		// Loads from external storage. Missing, empty or unreadable data is logged and leaves the
		// map empty.
		read();
	}
	
	/**
	 * Constructor from data returned by getSerializedData
	 * @see #getSerializedData()
	 * @param serializedData serialized data stored as a byte array
	 */
	public UserSpecifiedIdentities (byte[] serializedData) {
		super();
		
		// Expects the Base64 bytes from getSerializedData. Null or empty input keeps the empty
		// map.
		this.initWithSerializedData(serializedData);
	}
	
	/**
	 * Create an object stream that only resolves the classes making up the identity map
	 * @param in stream holding the serialized identity map
	 * @return the object input stream
	 * @throws IOException if the stream header cannot be read
	 */
	private static ObjectInputStream createIdentityInputStream(final InputStream in) throws IOException {
		// Deserialization is limited to the three map classes, HashMap and String. Any other class
		// in the stream raises InvalidClassException. A new type stored in these maps must be
		// added to the list, or reading fails.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final String name = desc.getName();
				if (!name.equals(UserSpecifiedIdentityMap.class.getName())
						&& !name.equals(UserSpecifiedIdentity.class.getName())
						&& !name.equals(UserSpecifiedIdentityAttributes.class.getName())
						&& !name.equals(HashMap.class.getName())
						&& !name.equals(String.class.getName())) {
					throw new InvalidClassException(name, "Unexpected class in identity data");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Get an identity
	 * @param identityname Identity name to find
	 * @return The identity that is present it in the list of identities, null otherwise
	 */
	private UserSpecifiedIdentity getIdentity(final String identityname) {
		// Unknown names give null, which every public method treats as "no such identity".
		if (this.identities.containsKey(identityname)) {
			return this.identities.get(identityname);
		}
		
		return null;
	}
	
	/**
	 *  Decode serialized data from getSerializedData into the identity map
	 * 
	 * @return true if it completes the decoding or there is no data, false otherwise
	 * @see #getSerializedData()
	 */
	private Boolean initWithSerializedData(final byte[] serializedData) {
		// Null or empty input counts as success and leaves the current map unchanged.
		if (serializedData != null && serializedData.length != 0) {
			try {
				byte[] serializableData = Base64.decode(serializedData, Base64.DEFAULT);
				ByteArrayInputStream bis = new ByteArrayInputStream(serializableData);
				ObjectInputStream	ois = createIdentityInputStream(bis);

				// A top-level object of another allowed class, such as a plain HashMap, fails this
				// cast. The ClassCastException is caught below.
				this.identities = (UserSpecifiedIdentityMap) ois.readObject();
			}
			catch (Exception e) {
				// An exact class match, so subclasses of ClassNotFoundException take the general
				// message.
				if (e.getClass() == ClassNotFoundException.class) {
					Log.e("myidSecurityLibrary", "initWithSerializedData throws ClassNotFoundException");
				}
				else {
					Log.e("myidSecurityLibrary", "initWithSerializedData throws exception: " + e.toString());
				}
				identities = new UserSpecifiedIdentityMap();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copy the data from external storage to memory
	 */
	private void read() {
		ExternalStorage externalStorage = new ExternalStorage();
		String data = externalStorage.readData();
		
		// Missing or empty stored data keeps the map empty.
		if (data != null && !data.isEmpty()) {
			try {
				byte[] serializableData = Base64.decode(data, Base64.DEFAULT);
				ByteArrayInputStream bis = new ByteArrayInputStream(serializableData);
				ObjectInputStream	ois = createIdentityInputStream(bis);
				Object obj = ois.readObject();
				
				
				// An exact class check. Another allowed type at the top level is ignored without a
				// log entry, and the empty map is kept.
				if (obj.getClass() == UserSpecifiedIdentityMap.class) {
					this.identities = (UserSpecifiedIdentityMap) obj;
				}
			}
			catch (Exception e) {
				Log.e("myidSecurityLibrary", "UserSpecifiedIdentities.read throws exception: " + e.toString());
			}
		}
	}
	
	/**
	 * Setting a default name for a container. It maps the container name to the passed in default name
	 * @param identityName Identity Name
	 * @param containerName Original container name
	 * @param defaultName Default name
	 * @return true if successfully added, false otherwise
	 */
	public boolean addDefaultUserSpecifiedName(final String identityName, final String containerName, final String defaultName) {
		UserSpecifiedIdentity containerContents = this.getIdentity(identityName);
		
		if (containerContents != null) {
			containerContents.addContainerDefaultNameMapping(containerName, defaultName);
			return true;
		}
		return false;
	}
	
	/**
	 * Add an identity to the map
	 * 
	 * where not already present, otherwise replace whether it's known to the identity agent
	 * @param identityName Identity name to make known
	 * @param isKnownToIdentityAgent Flag whether it's known to the identity agent
	 */
	public void addIdentity(final String identityName, final boolean isKnownToIdentityAgent) {
		// An existing identity keeps its container mappings; only its known flag is replaced.
		if (!this.identities.containsKey(identityName)) {
			identities.addIdentity(identityName, isKnownToIdentityAgent);
		}
		else {
			UserSpecifiedIdentity identity = this.identities.getIdentity(identityName);
			identity.removeIsKnownToIdentityAgent();
			identity.addIsKnownToIdentityAgent(isKnownToIdentityAgent);
		}
	}

	/**
	 * Adding a key chain internal name for a container. It maps the container name to the passed in internal name
	 * @param identityName Identity Name
	 * @param containerName Container name
	 * @param keychainInternalName Key chain internal name
	 * @return true if successfully added, false otherwise
	 */
	public boolean addKeyChainInternalName(String identityName, String containerName,  String keychainInternalName) {
		UserSpecifiedIdentity containerContents = this.getIdentity(identityName);
		
		if (containerContents != null) {
			containerContents.addContainerKeyChainInternalNameMapping(containerName, keychainInternalName);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Setting a user specified name for a container based on a passed in custom name. It maps the container name to the passed in user name
	 * @param identityName Identity Name
	 * @param containerName Original container name
	 * @param userName User's common name
	 * @return true if successfully added, false otherwise
	 */
	public boolean addUserSpecifiedName(final String identityName, final String containerName,  final String userName) {
		UserSpecifiedIdentity containerContents = this.getIdentity(identityName);
		
		// Unlike the other add methods, this one creates a missing identity, with its known flag
		// set to false, instead of returning false.
		if ( containerContents == null ) {
			identities.addIdentity(identityName, false);
			containerContents = this.getIdentity(identityName);
		}
		
		if ( containerContents != null ) {
			containerContents.addContainerNameMapping(containerName, userName);
			return true;
		}
		return false;
	}
	
	/**
	 * Check whether the identity is known by this object
	 * @param identityName Identity name
	 * @return true if the identity is known, false otherwise
	 */
	public boolean doesIdentityExist(final String identityName) {
		return (this.getIdentity(identityName) != null);
	}
	
	/**
	 * Gets a set of default names for this identity
	 * @param identityName The identity name
	 * @return Map of container names to default names, null otherwise
	 */
	public Map<String, String> getDefaultNames(final String identityName) {
		UserSpecifiedIdentity containerContents = this.getIdentity(identityName);
		
		if ( containerContents != null ) {
			// The returned map is the live stored map, and changes to it are written by the next
			// write(). It is never null for an existing identity.
			return containerContents.getDefaultContainerNameMapping();
		}
		return null;
	}

	
	/**
	 * Gets a set of KeyChain internal names which map to containers for this identity
	 * @param identityName The identity name
	 * @return Map of container names to KeyChain internal names, null otherwise
	 */
	public Map<String, String> getKeyChainInternalNames(final String identityName) {
		UserSpecifiedIdentity containerContents = this.getIdentity(identityName);
		
		if ( containerContents != null ) {
			// The returned map is live in the same way as getDefaultNames, and is never null for
			// an existing identity.
			return containerContents.getKeyChainInternalNameMapping();
		}
		return null;
	}
	
	/**
	 * Serialized data from the internal map that represents a list of user specified identities with user specified names
	 * 
	 * @return Base64 encoded serialized data as a byte array, null on failure.
	 */
	public byte[] getSerializedData() {
		// 2048 is only the starting capacity; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		
		try {
			ObjectOutput out = new ObjectOutputStream(baos);
			out.writeObject(identities);
		
			// Base64.DEFAULT adds line breaks, and the decode in initWithSerializedData accepts
			// them.
			return Base64.encode(baos.toByteArray(), Base64.DEFAULT);
		}
		catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "getSerializedData throws exception: " + e.toString());
		}
		
		return null;
	}

	/**
	 * Gets a set of names for this identity
	 * @param identityName The identity name
	 * @return Map of containers to user names, null otherwise
	 */
	public Map<String, String> getSpecifiedNames(final String identityName) {
		UserSpecifiedIdentity containerContents = this.getIdentity(identityName);
		
		if ( containerContents != null ) {
			// The returned map is live in the same way as getDefaultNames, and is never null for
			// an existing identity.
			return containerContents.getContainerNameMapping();
		}
		return null;
	}

	/**
	 * Names of the identities
	 * @return Set of identity names
	 */
	public Set<String> identityNames() {
		// The live key set: removing a name from it removes that identity.
		return this.identities.keySet();
	}
	
	/**
	 * Get whether this is known to the identity agent
	 * @param identityName Identity name to check
	 * @return true if known, false otherwise. False also if identity doesn't exist
	 */
	public boolean isIdentityKnownToIdentityAgent(final String identityName) {
		UserSpecifiedIdentity identity = this.getIdentity(identityName);
		
		if (identity != null) {
			return identity.getIsKnownToIdentityAgent();
		}
		
		return false;
	}

	/**
	 * Get how many identities there are
	 * @return The number of identities
	 */
	public int numberOfIdentities() {
		return this.identities.size();
	}
	
	/**
	 * Write the contents of the data to external storage
	 */
	public void write() {
		ExternalStorage externalStorage = new ExternalStorage();
		if (identities == null || identities.isEmpty()) {
			externalStorage.writeData("");
			return;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		
		try {
			ObjectOutput out = new ObjectOutputStream(baos);
			out.writeObject(identities);
			// The same Base64 format that read() decodes.
			externalStorage.writeData(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
		}
		catch (Exception e) {
			Log.e("myidSecurityLibrary", "Set Identity Map throws exception: " + e.toString());
		}
	}
}
