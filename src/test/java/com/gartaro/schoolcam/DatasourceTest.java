/*
 * Checks the cloud data sources through their callback API by turning each call into a plain
 * return value. list and create collect the callback's answer in a one-slot list, read its first
 * entry and record any error in mError; upload logs every progress report in mStates. Folders and
 * files made under cloudRoot show up as the signed-in account's Drive or Dropbox home on the local
 * server, so a test can build the cloud on disk and also check created folders there. Each test
 * but one logs in first and takes its data source from app.getServiceManager(); the other builds a
 * GDriveDatasource on a mocked HTTP transport.
 */
package com.gartaro.schoolcam;

import android.net.Uri;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.datasourceframework.datasource.CommonDatasource;
import com.gartaro.datasourceframework.datasource.GDriveDatasource;
import com.gartaro.datasourceframework.datasource.ICreateAlbum;
import com.gartaro.datasourceframework.datasource.IGetFoldersInFolder;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of GDriveDatasource and DropboxDataSource against the local server: listing, folders, uploads, errors. */
public class DatasourceTest extends AppTestCase {

    /**
     * Last message heard by any onError. The helpers never clear it, so a test that needs a fresh
     * message sets it to null first.
     */
    private String mError;
    /**
     * One entry per upload progress report, in arrival order: the state, then " part" or the
     * progress value. A test clears it between uploads.
     */
    private final List<String> mStates = new ArrayList<>();

    /**
     * A non-null parentId becomes a one-element parents list holding a nameless folder with that
     * id, which tells create where to make the folder. For example, folder(null, "New", "") asks
     * for the top folder by its empty id.
     */
    private static CommonFolder folder (String id, String name, String parentId) {
        CommonFolder folder = new CommonFolder();
        folder.albumId = id;
        folder.albumName = name;
        if (parentId != null) {
            folder.parents = Collections.singletonList(folder(parentId, null, null));
        }
        return folder;
    }

    /**
     * Reduces folders to their albumId values in order, so listings and parent chains can be
     * compared with List.of.
     */
    private static List<String> ids (List<CommonFolder> folders) {
        return folders.stream().map(f -> f.albumId).collect(Collectors.toList());
    }

    /** The folders the data source lists in folder; null (and mError set) when it reports an error. */
    private List<CommonFolder> list (CommonDatasource ds, CommonFolder folder) {
        // The callback must have run by the time getFoldersInFolders returns, because
        // result.get(0) throws IndexOutOfBoundsException on an empty list. onError adds null so
        // the slot is filled either way.
        List<List<CommonFolder>> result = new ArrayList<>();
        ds.getFoldersInFolders(folder, new IGetFoldersInFolder() {
            public void onResult (List<CommonFolder> folders) { result.add(folders); }
            public void onError (String errorMessage) { mError = errorMessage; result.add(null); }
        });
        return result.get(0);
    }

    /** The created folder (albumId set by the data source); null (and mError set) on an error. */
    private CommonFolder create (CommonDatasource ds, CommonFolder album) {
        List<CommonFolder> result = new ArrayList<>();
        ds.createAlbum(album, new ICreateAlbum() {
            public void onCreated (CommonFolder created) { result.add(created); }
            public void onError (String errorMessage) { mError = errorMessage; result.add(null); }
        });
        return result.get(0);
    }

    /**
     * The upload always goes up as "a.jpg". Progress strictly between 0 and 1 collapses to "
     * part", so a run reads STARTED 0.0, UPLOADING part, ..., COMPLETED 1.0 however many chunks it
     * takes, while 0, 1 and -1 keep their number.
     */
    private void upload (CommonDatasource ds, File local, String destination) {
        CommonFile file = new CommonFile();
        file.filename = "a.jpg";
        ds.uploadAssetToAlbum(file, Uri.fromFile(local), destination,
                (f, state, progress) -> mStates.add(state + (progress > 0 && progress < 1 ? " part" : " " + progress)));
    }

    @Test
    public void driveListsEveryPageAndAliasesTheRoot () {
        loginGoogleDrive();
        // With two folders per page, the five top folders come back in three pages (2, 2, 1), so
        // all five names appear only if the data source follows every next page. The folders are
        // made in order E to A but must list as A to E.
        server.setDrivePageSize(2);
        File home = new File(cloudRoot, "drive/" + EMAIL);
        for (String name : new String[]{"E", "D", "C", "B", "A/Inner"}) {
            new File(home, name).mkdirs();
        }
        CommonDatasource ds = app.getServiceManager().getDatasource();

        List<CommonFolder> top = list(ds, null);
        assertEquals(List.of("A", "B", "C", "D", "E"), top.stream().map(f -> f.albumName).collect(Collectors.toList()));
        // The real root id is read from the first folder's parent. Requiring more than four
        // characters rules out the four-letter "root" alias, and each of the five folders must
        // name that id as its only parent.
        String rootId = top.get(0).parents.get(0).albumId;
        assertTrue(rootId.length() > 4);
        assertEquals(Collections.nCopies(5, List.of(rootId)), top.stream().map(f -> ids(f.parents)).collect(Collectors.toList()));
        // The picker's root (empty id) lists the same folders, each parent given the queried empty id.
        List<CommonFolder> picked = list(ds, folder("", "My Drive", null));
        assertEquals(ids(top), ids(picked));
        assertEquals(List.of(""), ids(picked.get(3).parents));

        // A folder taken from a listing can itself be listed: A holds Inner, whose parent is A's
        // own id.
        CommonFolder a = top.get(0);
        assertEquals(List.of("Inner"), list(ds, a).stream().map(f -> f.albumName).collect(Collectors.toList()));
        assertEquals(List.of(a.albumId), ids(list(ds, a).get(0).parents));
        // A new folder under the empty id goes to the top folder, and is listed there with its new id.
        CommonFolder made = create(ds, folder(null, "New", ""));
        // The folder exists in the Drive home on disk, so the empty parent id was mapped to the
        // top folder on the server.
        assertTrue(new File(home, "New").isDirectory());
        assertTrue(ids(list(ds, null)).contains(made.albumId));
    }

    @Test
    public void driveLeavesTrashedFoldersOut () {
        // One canned response holds a trashed folder and a live one. The mock transport answers
        // every request with it, so this test needs neither a login nor the server.
        MockLowLevelHttpResponse page = new MockLowLevelHttpResponse().setContentType("application/json").setContent(
                "{\"files\":[{\"id\":\"1\",\"name\":\"Old\",\"trashed\":true,\"shared\":false,\"parents\":[\"r\"]},"
                        + "{\"id\":\"2\",\"name\":\"Live\",\"trashed\":false,\"shared\":true,\"parents\":[\"r\"]}]}");
        Drive drive = new Drive.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(page).build(),
                GsonFactory.getDefaultInstance(), null).build();
        List<CommonFolder> found = list(new GDriveDatasource(new GDriveServiceManager(app, app), drive), null);
        // Only the untrashed folder "2" remains, and its shared flag comes through as isShared.
        assertEquals(List.of("2"), ids(found));
        assertTrue(found.get(0).isShared);
    }

    @Test
    public void driveErrors () {
        loginGoogleDrive();
        CommonDatasource ds = app.getServiceManager().getDatasource();
        // A failed page is reported, not passed off as an empty folder.
        assertNull(list(ds, folder("no-such-id", "X", null)));
        assertTrue(mError, mError.contains("File not found"));
        assertNull(create(ds, null));
        assertEquals("folder can't be null", mError);
        // The orphan's parent does not exist, so create fails with the server's not-found message
        // and leaves albumId null.
        CommonFolder orphan = folder(null, "Lost", "no-such-id");
        assertNull(create(ds, orphan));
        assertTrue(mError, mError.contains("File not found"));
        assertNull(orphan.albumId);
    }

    @Test
    public void dropboxParentChainAndFolderNames () throws IOException {
        loginDropboxAccount();
        File home = new File(cloudRoot, "dropbox/" + EMAIL);
        // The paths on disk are mixed case. Ids come back as lower-case paths, while albumName
        // keeps the case used on disk.
        new File(home, "School/Class 4B/Trips/Spring").mkdirs();
        // plan.txt is a file beside Spring and must stay out of the folder listing.
        Files.write(new File(home, "School/Class 4B/Trips/plan.txt").toPath(), new byte[]{1});
        CommonDatasource ds = app.getServiceManager().getDatasource();

        List<CommonFolder> found = list(ds, folder("/school/class 4b/trips", "Trips", null));
        assertEquals(List.of("/school/class 4b/trips/spring"), ids(found));
        assertEquals("Spring", found.get(0).albumName);
        // parents holds the whole chain, nearest first: Spring, four levels deep, has three
        // parents, ending at /school.
        assertEquals(List.of("/school/class 4b/trips", "/school/class 4b", "/school"), ids(found.get(0).parents));
        assertEquals(List.of(""), ids(list(ds, folder("", "My Dropbox", null)).get(0).parents));

        // A slash is dropped from the name; a name in use is renamed by Dropbox.
        CommonFolder made = create(ds, folder(null, "Art/Work", "/school"));
        assertEquals("ArtWork", made.albumName);
        assertEquals("/school/artwork", made.albumId);
        assertTrue(new File(home, "School/ArtWork").isDirectory());
        // A second create with the now-taken name gets " (1)" appended to its id.
        assertEquals("/school/artwork (1)", create(ds, folder(null, "ArtWork", "/school")).albumId);
    }

    @Test
    public void dropboxUploadsAndErrors () throws IOException {
        loginDropboxAccount();
        File home = new File(cloudRoot, "dropbox/" + EMAIL);
        File local = new File(app.getCacheDir(), "a.jpg");
        // Seed 7 gives the same 300000 bytes on every run, and the test expects at least one
        // intermediate "UPLOADING part" report for this size.
        byte[] bytes = new byte[300000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(local.toPath(), bytes);
        // A top-level file, used below both as an upload destination and as a parent that is not a
        // folder.
        Files.write(new File(home, "plan.txt").toPath(), bytes);
        CommonDatasource ds = app.getServiceManager().getDatasource();

        // "Root", in any case, is the top folder.
        upload(ds, local, "Root");
        assertArrayEquals(bytes, Files.readAllBytes(new File(home, "a.jpg").toPath()));
        assertEquals("STARTED 0.0", mStates.get(0));
        assertTrue(mStates.contains("UPLOADING part"));
        assertEquals("COMPLETED 1.0", mStates.get(mStates.size() - 1));

        mStates.clear();
        // An upload into a path that is a file ends with state ERROR and progress -1.
        upload(ds, local, "/plan.txt");
        assertEquals("ERROR -1.0", mStates.get(mStates.size() - 1));
        assertNull(list(ds, folder("/nope", "Nope", null)));
        assertTrue(mError, mError.contains("not_found"));
        // Making a folder under a file fails with the service's conflict error.
        assertNull(create(ds, folder(null, "Sub", "/plan.txt")));
        assertTrue(mError, mError.contains("conflict"));
        mError = null;
        assertNull(create(ds, null));
        assertEquals("folder can't be null", mError);
    }
}
