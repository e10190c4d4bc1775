/*
 * Keeps each player's account in a SQLite table keyed by player name, holding a salted PBKDF2
 * password hash, three boolean flags and a serialized inventory. The constructor opens one
 * connection and creates the table if it is missing, and every query in the instance methods goes
 * through that connection, so closeConnection must be the last call. Rows are matched only by
 * Player.getName(). The six flag accessors share updateStatus and getStatus. Passwords are stored
 * as "salt:hash", both in Base64, which passwordMatches splits apart again.
 */
package org.soldalio.dloginsystem.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class LoginDatabase {
    /**
     * Opened once in the constructor and never reopened, so any query after closeConnection fails.
     */
    private final Connection connection;

    public LoginDatabase(String path) throws SQLException {
        // The sqlite-jdbc driver creates the database file when it is absent, so a first run
        // starts with an empty table.
        connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        try (Statement statement = connection.createStatement()) {
            // Every flag defaults to 0, so a row inserted by addPlayer starts with mobility,
            // immunity and logged_in all false and with a NULL inventory.
            statement.execute("CREATE TABLE IF NOT EXISTS players (name TEXT PRIMARY KEY, password TEXT NOT NULL, "
                    + "mobility BOOLEAN NOT NULL DEFAULT 0, immunity BOOLEAN NOT NULL DEFAULT 0, "
                    + "logged_in BOOLEAN NOT NULL DEFAULT 0, inventory BLOB)");
        }
    }

    public void closeConnection() throws SQLException {
        connection.close();
    }

    public void addPlayer(Player player, String senha) throws SQLException {
        // name is the primary key, so inserting a name that already exists fails with an
        // SQLException.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO players (name, password) VALUES (?, ?)")) {
            statement.setString(1, player.getName());
            // A fresh random salt for each account makes equal passwords produce different stored
            // strings.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // Base64 output never contains ':', so splitting on it is unambiguous. The 16-byte
            // salt becomes 24 characters and the 64-byte hash becomes 88.
            statement.setString(2, Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash(senha, salt)));
            statement.executeUpdate();
        }
    }

    public boolean playerExists(Player player) throws SQLException {
        // password is NOT NULL, so a null here can only mean there is no row for this name.
        return getPlayerPassword(player) != null;
    }

    public String getPlayerPassword(Player player) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT password FROM players WHERE name = ?")) {
            statement.setString(1, player.getName());
            ResultSet result = statement.executeQuery();
            // A null result means no row. Closing the statement also closes this ResultSet.
            return result.next() ? result.getString(1) : null;
        }
    }

    public boolean checkPlayerCredentials(Player player, String senha) throws SQLException {
        String stored = getPlayerPassword(player);
        // An unknown player gives false instead of throwing.
        return stored != null && passwordMatches(senha, stored);
    }

    public static boolean passwordMatches(String senha, String stored) {
        // Expects the form written by addPlayer, with the salt in parts[0] and the hash in
        // parts[1]. A string without ':' throws ArrayIndexOutOfBoundsException.
        String[] parts = stored.split(":");
        // Hashes the candidate with the stored salt and compares using MessageDigest.isEqual,
        // whose running time does not depend on where the arrays first differ.
        return MessageDigest.isEqual(hash(senha, Base64.getDecoder().decode(parts[0])), Base64.getDecoder().decode(parts[1]));
    }

    private static byte[] hash(String senha, byte[] salt) {
        try {
            // 210000 rounds of HMAC-SHA512 give a 512-bit key, which is the 64 bytes stored after
            // the ':'.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                    .generateSecret(new PBEKeySpec(senha.toCharArray(), salt, 210000, 512)).getEncoded();
        } catch (GeneralSecurityException erro) {
            // A missing algorithm reaches callers as an unchecked IllegalStateException, not as a
            // checked exception.
            throw new IllegalStateException(erro);
        }
    }

    public void updatePlayerMobilityStatus(Player player, boolean status) throws SQLException {
        updateStatus("mobility", player, status);
    }

    public void updatePlayerImmunityStatus(Player player, boolean status) throws SQLException {
        updateStatus("immunity", player, status);
    }

    public void updatePlayerLoginStatus(Player player, boolean status) throws SQLException {
        updateStatus("logged_in", player, status);
    }

    public boolean getPlayermobilityStatus(Player player) throws SQLException {
        return getStatus("mobility", player);
    }

    public boolean getPlayerImmunityStatus(Player player) throws SQLException {
        return getStatus("immunity", player);
    }

    public boolean getPlayerloginStatus(Player player) throws SQLException {
        return getStatus("logged_in", player);
    }

    public void savePlayerInventory(Player player) throws SQLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            // Writes the whole contents array, empty slots included as null, as one object, which
            // getPlayerInventory casts back to ItemStack[].
            out.writeObject(player.getInventory().getContents());
        } catch (IOException erro) {
            // Serialization errors are rethrown as SQLException, the same checked type the
            // database calls throw.
            throw new SQLException("Falha ao guardar o inventário", erro);
        }
        // Only updates an existing row. For an unregistered name no row matches and nothing is
        // stored.
        try (PreparedStatement statement = connection.prepareStatement("UPDATE players SET inventory = ? WHERE name = ?")) {
            statement.setBytes(1, bytes.toByteArray());
            statement.setString(2, player.getName());
            statement.executeUpdate();
        }
    }

    public ItemStack[] getPlayerInventory(Player player) throws SQLException {
        byte[] bytes;
        try (PreparedStatement statement = connection.prepareStatement("SELECT inventory FROM players WHERE name = ?")) {
            statement.setString(1, player.getName());
            ResultSet result = statement.executeQuery();
            // No row and a NULL inventory column both give null, for example for a player who
            // registered but was never saved.
            bytes = result.next() ? result.getBytes(1) : null;
        }
        if (bytes == null) {
            // When nothing was saved, the result is null rather than an empty array.
            return null;
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The cast assumes the blob was written by savePlayerInventory.
            return (ItemStack[]) in.readObject();
        } catch (IOException | ClassNotFoundException erro) {
            throw new SQLException("Falha ao ler o inventário", erro);
        }
    }

    private void updateStatus(String column, Player player, boolean status) throws SQLException {
        // The column name is concatenated into the SQL. Only "mobility", "immunity" and
        // "logged_in" are passed in, by the setters above.
        try (PreparedStatement statement = connection.prepareStatement("UPDATE players SET " + column + " = ? WHERE name = ?")) {
            statement.setBoolean(1, status);
            statement.setString(2, player.getName());
            // For an unknown name this updates zero rows and raises no error.
            statement.executeUpdate();
        }
    }

    private boolean getStatus(String column, Player player) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM players WHERE name = ?")) {
            statement.setString(1, player.getName());
            ResultSet result = statement.executeQuery();
            // A missing row reads as false, the same as a stored 0.
            return result.next() && result.getBoolean(1);
        }
    }
}
