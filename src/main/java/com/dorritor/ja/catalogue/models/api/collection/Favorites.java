/*
 * Base of the three favourite list pages. Subclasses declare their own entries array and return it
 * from getEntries, while count, total and the paging cursor live here. FavoritesEntry gives every
 * entry an id and a creation time and defines equality on both.
 */
package com.dorritor.ja.catalogue.models.api.collection;

import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.models.api.ApiResponse;

import java.io.Serializable;
import java.util.Objects;

/**
 * One page of a favourite list, newest first; oldest_timestamp is the cursor of the next page.
 */
public abstract class Favorites extends ApiResponse {
    public int count;
    public int total;
    public long oldest_timestamp;

    public abstract FavoritesEntry[] getEntries();

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public long getOldestTimestamp() {
        return oldest_timestamp;
    }

    /**
     * One favourite; entries are equal when their id and time are.
     */
    public abstract static class FavoritesEntry implements Serializable {
        public String id;
        public long created_at;

        public String getId() {
            return id;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FavoritesEntry that = (FavoritesEntry) o;
            // Because of the getClass check, entries of different subclasses never compare equal.
            // Null ids count as equal to each other, so two entries with id null and created_at 0
            // match.
            return created_at == that.created_at && Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal entries land in the same
            // bucket of hash sets and maps.
            return Objects.hash(id, created_at);
        }
    }
}
