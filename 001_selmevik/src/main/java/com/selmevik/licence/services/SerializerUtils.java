package com.selmevik.licence.services;

import com.google.gson.Gson;
import com.selmevik.utils.security.IdEncryptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.GenericType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Serializer utils
 */
public class SerializerUtils
{
  private static final Logger LOGGER = LogManager.getLogger(SerializerUtils.class);

  /**
   * Deserialize
   * 
   * @param <ObjectType>   object type
   * @param path           file path
   * @param objectType     object type descriptor
   * @return               object
   * @throws IOException   when cannot deserialize object
   */
  public <ObjectType> ObjectType deserialize(Path path, GenericType<ObjectType> objectType) throws IOException {
    // The whole file is read into memory and decoded with the platform default charset, the same
    // one serialize uses to write it.
    byte[] serializedBytes = Files.readAllBytes(path);
    return deserialize(new String(serializedBytes), objectType);
  }

  /**
   * Deserialize encrypted object
   * 
   * @param <ObjectType>   object type
   * @param key            encryption key
   * @param path           file path
   * @param objectType     object type descriptor
   * @return               object
   * @throws IOException   when cannot deserialize object
   */
  public <ObjectType> ObjectType deserializeEncrypted(String key, Path path, GenericType<ObjectType> objectType) throws IOException {
    byte[] serializedBytes = Files.readAllBytes(path);
    IdEncryptor idEncryptor = new IdEncryptor(key);
    // The file holds encrypted text, not raw JSON. It must be read with the same key that
    // serializeEncrypted was given.
    String decrypted = idEncryptor.decrypt(new String(serializedBytes));
    return deserialize(decrypted, objectType);
  }

  /**
   * Deserialize
   * 
   * @param <ObjectType>   object type
   * @param s              serialized string
   * @param objectType     object type descriptor
   * @return               object
   */
  public <ObjectType> ObjectType deserialize(String s, GenericType<ObjectType> objectType) {
    Gson gson = new Gson();
    // GenericType carries the full generic type, so lists and maps keep their element types. Null
    // or empty input returns null. Malformed JSON throws Gson's unchecked JsonSyntaxException, not
    // IOException.
    ObjectType object = gson.fromJson(
      s,
      objectType.getType()
    );
    return object;
  }

  /**
   * Serialize
   * 
   * @param <ObjectType>  object type
   * @param object        object to serialize
   * @return              serialized string
   */
  public <ObjectType> String serialize(ObjectType object) {
    // A new Gson with default settings is made per call, so fields holding null are left out of
    // the output.
    Gson gson = new Gson();
    return gson.toJson(object);
  }

  /**
   * Serialize and store
   * 
   * @param object       object to serialize
   * @param path         file path
   * @throws IOException when cannot serialize and store file
   */
  public void serialize(Object object, Path path) throws IOException {
    byte[] serializedBytes = serialize(object).getBytes();
    // Files.write creates the file or truncates an existing one before writing.
    Files.write(path, serializedBytes);
  }

  /**
   * Serialize and store encrypted
   * 
   * @param key          encryption key
   * @param object       object to serialize
   * @param path         file path
   * @throws IOException when cannot serialize and store file
   */
  public void serializeEncrypted(String key, Object object, Path path) throws IOException {
    IdEncryptor idEncryptor = new IdEncryptor(key);
    // Encrypts the JSON text. The key must match the one later given to deserializeEncrypted.
    String encrypted = idEncryptor.encrypt(serialize(object));
    Files.write(path, encrypted.getBytes());
  }
}
