/*
 * Identifies a folder of one user on one service, with its display name and path. Only path has a
 * starting value, so the other identifying fields must be set before equals or hashCode is used.
 */
package com.gartaro.schoolcam.model;

public class UserFolder {
    public String path = "";
    public String userId, serviceId, serviceName, folderId;
    public String folderName;

    public UserFolder(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserFolder that = (UserFolder) o;
        if (!folderName.equals(that.folderName)) return false;
        if (!folderId.equals(that.folderId)) return false;
        if (!path.equals(that.path)) return false;
        if (!serviceName.equals(that.serviceName)) return false;
        if (!serviceId.equals(that.serviceId)) return false;
        return userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        // Uses three of the fields compared in equals, so two equal folders always hash alike.
        return this.folderId.hashCode() + this.serviceId.hashCode() + this.userId.hashCode();
    }
}
