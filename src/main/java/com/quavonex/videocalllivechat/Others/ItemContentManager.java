/*
 * Sets up the on-device folders for downloadable call items (filters, overlays, stickers,
 * emoticons) and reports which items are ready to use. init stores the Context, builds a CONTENT
 * and a THUMBNAIL subfolder under each category folder, then copies the bundled filter list and
 * thumbnail zip out of the app assets and unpacks the zip. The check and find methods list those
 * folders, cut the extension off each file name, and match what is left against item ids, mostly
 * the ids DBHelper returns for the category. getFilterList and getFilterTitle parse the filter
 * list copied during init, so init has to run before them.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemContentManager {

    /**
     * Uses the runtime class name as the tag, so every log line from this class carries its fully
     * qualified name.
     */
    private final String TAG = getClass().getName();

    //아이템 종류 별 폴더 이름 상수
    public static final String
            TYPE_CONTENT = "CONTENT",
            TYPE_THUMBNAIL = "THUMBNAIL",

            ITEM_FILTER = "FILTER",
            ITEM_OVERLAY = "OVERLAY",
            ITEM_STICKER = "STICKER",
            ITEM_TIME_STICKER = "TIME_STICKER",
            ITEM_EMOTICON = "EMOTICON",
            ITEM_GIFT = "GIFT";
    //baseDir,sub 타입 종류별 경로 선언
    public static final String FILTER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_FILTER,
            OVERLAY_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_OVERLAY,
            STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_STICKER,
            TIME_STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_TIME_STICKER,
            EMOTICON_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_EMOTICON,
            GIFT_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_GIFT;

    /**
     * NONE is also the type that convertFilterNameToType returns for the "Normal" title.
     */
    public static final FilterType DefaultFilterType = FilterType.NONE;

    //참조변수
    private Context context;
    private ArrayList<String> overlayIdList, stickerIdList, emoticonIdList;

    private final String filterListName;
    private final String filterThumbName;

    public ItemContentManager() {
        filterListName = "videofilters.argo";
        filterThumbName = "videofilters_thumb.zip";
    }

    /**
     * Creates the shared instance lazily on the first call. Later calls return that same object,
     * so the context and folders set up by init are shared by every caller.
     */
    public static ItemContentManager getInstance() {
        if (mInstance == null) {
            mInstance = new ItemContentManager();
        }
        return mInstance;
    }

    private static volatile ItemContentManager mInstance = null;

    /**
     * The order matters: the context is stored before moveContentFromAsset uses it to reach the
     * AssetManager, and the folders are made before assets are copied into them.
     */
    public void init(Context context) {
        this.context = context;
        makeBaseDir();
        moveContentFromAsset();
    }

    /**
     * File.mkdir creates one level only and fails when the parent is missing. The base folder is
     * therefore made first, then each category folder, then its two subfolders. No folders are
     * created here for the time sticker or gift categories.
     */
    private void makeBaseDir() {

        File baseDir = new File(ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH);
        // 최상위 baseDir 만들기
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        createContentAndThumbnailDir(FILTER_DIR);
        createContentAndThumbnailDir(OVERLAY_DIR);
        createContentAndThumbnailDir(STICKER_DIR);
        createContentAndThumbnailDir(EMOTICON_DIR);
    }

    /**
     * Each step checks for the folder before making it, so repeated calls leave existing folders
     * and their files in place.
     */
    private void createContentAndThumbnailDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        File content = new File(dirPath, TYPE_CONTENT);
        if (!content.exists()) {
            content.mkdir();
        }

        File thumb = new File(dirPath, TYPE_THUMBNAIL);
        if (!thumb.exists()) {
            thumb.mkdir();
        }
    }

    /**
     * Returns true when a category still needs thumbnails, meaning its THUMBNAIL folder is empty,
     * missing or unreadable. It returns false only when the folder holds at least one entry.
     * FILTER, GIFT and any unknown type leave path null and return true.
     */
    public boolean checkThumbnail(String itemType) {
        String path = null;
        switch (itemType) {
            case ITEM_OVERLAY:
                path = OVERLAY_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_STICKER:
                path = STICKER_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_TIME_STICKER:
                path = TIME_STICKER_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_EMOTICON:
                path = EMOTICON_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_FILTER:
            case ITEM_GIFT:
                break;
        }

        if (null == path)
            return true;
        else {
            // File.list returns null when the path is not a readable directory, and Arrays.asList
            // then throws NullPointerException. The catch turns that case into true as well.
            try {
                ArrayList<String> thumbArray = new ArrayList<>(Arrays.asList(new File(path).list()));
                return thumbArray.size() == 0 ? true : false;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Lists the overlay item ids whose content file is on disk. If the overlay folder did not
     * exist it is created, and the result is empty because nothing can be downloaded yet. For
     * example, DB ids ov01 and ov02 with CONTENT holding ov01.png give the result [ov01].
     */
    public ArrayList<String> checkOverlayContent() {
        ArrayList<String> readyContentItemIdList = new ArrayList<>();
        File overlayDir = new File(OVERLAY_DIR);
        if (!overlayDir.exists()) {
            boolean isMakeDir = overlayDir.mkdir();
            CustomLog.v(TAG, "overlay dir making successed ? " + isMakeDir);
            return readyContentItemIdList;
        } else {
            if (overlayDir.isDirectory()) {
                //오버레이 아이템 정보 가져오기
                ArrayList<FilterItemElement> overlayItemElements = DBHelper.getInstance().getFilterItemElementList(ItemContentManager.ITEM_OVERLAY);
                // 오버레이 아이템이 있으면, 콘텐츠 폴더가 없는 경우 폴더를 만들고 콘텐츠가 있는 아이템 아이디만 담기
                if (!overlayItemElements.isEmpty()) {
                    File overlayDir_Contents = new File(overlayDir, ItemContentManager.TYPE_CONTENT);
                    if (!overlayDir_Contents.exists())
                        overlayDir_Contents.mkdir();
                    // Every file in CONTENT needs an extension. A name with no dot makes
                    // lastIndexOf return -1, and substring(0, -1) then throws.
                    ArrayList<String> contents = new ArrayList<>(Arrays.asList(overlayDir_Contents.list()));
                    //오버레이 리스트
                    for (int i = 0; i < contents.size(); i++) {
                        String name = contents.get(i);
                        name = name.substring(0, name.lastIndexOf("."));
                        contents.set(i, name);
                    }

                    // Results follow the DB list order, not the folder listing, and duplicate DB
                    // ids would show up more than once.
                    for (int j = 0; j < overlayItemElements.size(); j++) {
                        String key = overlayItemElements.get(j).getItemId();
                        if (contents.contains(key)) {
                            readyContentItemIdList.add(key);
                        }
                    }
                }
                return readyContentItemIdList;
            }
        }
        return readyContentItemIdList;
    }

    /**
     * Works the same way as checkOverlayContent, but for the STICKER category, checked against the
     * sticker ids from DBHelper.
     */
    public ArrayList<String> checkStickerContent() {
        ArrayList<String> releastStickerItemId = new ArrayList<>();
        File dir = new File(STICKER_DIR);
        if (!dir.exists()) {
            boolean isMakeDir = dir.mkdir();
            CustomLog.v(TAG, "overlay dir making successed ? " + isMakeDir);
        } else {
            if (dir.isDirectory()) {
                //스티커 아이템 정보 가져오기
                ArrayList<FilterItemElement> stickerItemElements = DBHelper.getInstance().getFilterItemElementList(ItemContentManager.ITEM_STICKER);
                // 스티커 아이템이 있으면, 콘텐츠 폴더가 없는 경우 폴더를 만들고 콘텐츠가 있는 아이템 아이디만 담기
                if (!stickerItemElements.isEmpty()) {
                    File stickerDir = new File(dir, ItemContentManager.TYPE_CONTENT);
                    if (!stickerDir.exists())
                        stickerDir.mkdir();
                    ArrayList<String> contents = new ArrayList<>(Arrays.asList(stickerDir.list()));
                    //스티커 리스트
                    for (int i = 0; i < contents.size(); i++) {
                        String name = contents.get(i);
                        name = name.substring(0, name.lastIndexOf("."));
                        contents.set(i, name);
                    }
                    //다운로드 체크
                    for (int j = 0; j < stickerItemElements.size(); j++) {
                        String key = stickerItemElements.get(j).getItemId();
                        if (contents.contains(key)) {
                            releastStickerItemId.add(key);
                        }
                    }
                }
                return releastStickerItemId;
            }
        }
        return releastStickerItemId;
    }

    /**
     * Matches emoticon ids against the THUMBNAIL folder, not CONTENT. It returns null only when
     * the DB has emoticons but that folder is missing. In every other case it returns a list,
     * which may be empty.
     */
    public ArrayList<String> getEmoticonThumbnail() {
        ArrayList<String> readyContentItemIdList = new ArrayList<>();
        File emoticonDir = new File(EMOTICON_DIR);
        if (emoticonDir.exists() && emoticonDir.isDirectory()) {
            //이모티콘 아이템 정보 가져오기
            ArrayList<FilterItemElement> emoticonItemElements = DBHelper.getInstance().getFilterItemElementList(ItemContentManager.ITEM_EMOTICON);
            if (!emoticonItemElements.isEmpty()) {
                File emoticonDir_Contents = new File(emoticonDir, ItemContentManager.TYPE_THUMBNAIL);
                if (!emoticonDir_Contents.exists()) {
                    return null;
                }
                ArrayList<String> contents = new ArrayList<>(Arrays.asList(emoticonDir_Contents.list()));
                //이모티콘 리스트
                for (int i = 0; i < contents.size(); i++) {
                    String name = contents.get(i);
                    // 확장자와 썸네일 접미사 _t 제거
                    name = name.substring(0, name.lastIndexOf("."));
                    if (name.endsWith("_t"))
                        name = name.substring(0, name.length() - 2);
                    contents.set(i, name);
                }

                for (int j = 0; j < emoticonItemElements.size(); j++) {
                    String key = emoticonItemElements.get(j).getItemId();
                    if (contents.contains(key)) {
                        readyContentItemIdList.add(key);
                    }
                }
            }
            return readyContentItemIdList;
        }
        return readyContentItemIdList;
    }

    /**
     * Unlike the other checks, this does not consult DBHelper. It reports every .webp file in
     * EMOTICON/CONTENT, with the extension removed, sorted for display.
     */
    public ArrayList<String> checkEmoticonContent() {
        ArrayList<String> tempContentList = new ArrayList<>();
        File emoticonDir = new File(EMOTICON_DIR);

        String path = emoticonDir + File.separator + TYPE_CONTENT;
        File emoticonsContentDir = new File(path);

        // EMOTICON/CONTENT 디렉토리에서 .webp 파일만 가져옴
        String[] emoticonContentArray = emoticonsContentDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The test is contains, not endsWith, so a name such as a.webp.tmp also passes,
                // and only its last extension is cut.
                return filename.contains(".webp");
            }
        });

        for (String str : emoticonContentArray) {
            String itemId = str.substring(0, str.lastIndexOf("."));
            tempContentList.add(itemId);
        }

        // 로케일 기준으로 정렬
        Collections.sort(tempContentList, new Comparator<String>() {
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(String lhs, String rhs) {
                return collator.compare(lhs, rhs);
            }
        });

        return tempContentList;
    }

    /**
     * The names of the filters the rest of the app can apply. No title in convertFilterNameToType
     * maps to ARGO, SOFT_ELEGANCE or BOX_BLUR.
     */
    public enum FilterType {
        ARGO, SOFT_ELEGANCE, BOX_BLUR,
        NONE, LOMO, TOON, SKETCH, LOOKUP_AMATORKA, LOOKUP_MISS_ETIKATE, GRAYSCALE,
        SEPIA, HAZE, EARLYBIRD, HUDSON, HEFE, BULGE_DISTORTION, PINCH_DISTORTION, SIERRA,
        NASHBILLE, RISE, BRANNAN;

    }

    private void copyFile(String sourceFilePath, String targetFilePath) {
        CustomLog.v(TAG, "[copyFile] fileName : " + targetFilePath);
        File targetFile = new File(targetFilePath);
        if (!targetFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(sourceFilePath);
                FileOutputStream fos = new FileOutputStream(targetFilePath);
                while (true) {
                    int ln = fis.read();
                    if (ln == -1)
                        break;
                    fos.write(ln);
                }
                fis.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                CustomLog.v(TAG, e.toString());
            }
        }
    }

    /**
     * If the zip is absent, FileNotFoundException is thrown and then caught and logged like any
     * other failure. After a successful unpack the zip is deleted, so a second call for the same
     * path only logs that the file is missing.
     */
    private void unzipResourse(String sourceFilePath, String targetFilePath) {
        CustomLog.v(TAG, "[unzipResourse] zipFilePath : " + sourceFilePath + " , targetDirPath : " + targetFilePath);
        try {
            File zipFile = new File(sourceFilePath);
            if (!zipFile.exists()) {
                throw new FileNotFoundException();
            }

            Utils.unzip(sourceFilePath, targetFilePath);

            // delete zip file
            zipFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.v(TAG, e.toString());
        }
    }

    private boolean checkItemInOverlayDir(String itemId) {
        for (String tmp : overlayIdList) {
            if (tmp.equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkItemInStickerDir(String itemId) {
        for (String tmp : stickerIdList) {
            if (tmp.equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkItemInEmoticonDir(String itemId) {
        for (String tmp : emoticonIdList) {
            if (tmp.equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param dir
     * @param fileName hello.zip
     */
    public void unzipThumbnail(String dir, String fileName) {
        // With dir /x/STICKER and fileName s.zip, this unpacks /x/STICKER/s.zip into
        // /x/STICKER/THUMBNAIL and then deletes the zip.
        String zipFilePath = dir + File.separator + fileName;
        String targetDirPath = dir + File.separator + TYPE_THUMBNAIL;

        CustomLog.v(TAG, "unzipThumnail : " + zipFilePath + " , " + targetDirPath);
        unzipResourse(zipFilePath, targetDirPath);
    }

    /**
     * Parses the JSON array in the filter list that moveContentFromAsset copied, turning each
     * object into a FilterItemElement with Gson. A JSONException is logged and returns whatever
     * elements were parsed before it.
     */
    public ArrayList<FilterItemElement> getFilterList() {
        ArrayList<FilterItemElement> list = new ArrayList<>();
        String path = FILTER_DIR + File.separator + "videofilters.argo";
        try {
            JSONArray json = new JSONArray(Utils.readFileToText(path));
            Gson gson = new Gson();
            for (int i = 0; i < json.length(); ++i) {
                list.add(gson.fromJson(json.getJSONObject(i).toString(), FilterItemElement.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Searches the same filter list for the first entry whose item id equals filterItemId and
     * converts its title. For example, an entry titled Polaroid yields EARLYBIRD.
     */
    public FilterType getFilterTitle(String filterItemId) {
        String path = FILTER_DIR + File.separator + "videofilters.argo";
        // 해당 아이템이 없거나 파싱에 실패하면 null
        FilterType retVal = null;

        try {
            JSONArray json = new JSONArray(Utils.readFileToText(path));
            Gson gson = new Gson();
            for (int i = 0; i < json.length(); ++i) {
                FilterItemElement e = gson.fromJson(json.getJSONObject(i).toString(), FilterItemElement.class);
                if (e.getItemId().equals(filterItemId)) {

                    try {
                        // convertFilterNameToType returns null for a title it does not know, so a
                        // matching entry can still produce null.
                        retVal = convertFilterNameToType(e.getTitle());
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                        retVal = FilterType.NONE;
                    }

                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    // 아이템 콘텐츠가 다운로드되어 있는지 확인한다.
    public boolean findContent(String category, String item_id) {
        return findFile(category, item_id, false);
    }

    public boolean findThumbnail(String category, String item_id) {
        return findFile(category, item_id, true);
    }

    // 카테고리 디렉토리의 콘텐츠 또는 썸네일 폴더에서 아이템 아이디와 이름이 같은 파일을 찾는다.
    private boolean findFile(String category, String id, boolean isThumbnail) {
        CustomLog.d(TAG, "findContent : " + category + " , " + id + " , " + isThumbnail);
        String item_id = id;
        String sub_dir_type = null;
        String dir_path = null;
        boolean isExist = false;
        switch (category) {
            case ITEM_FILTER:
                break;
            case ITEM_OVERLAY:
                sub_dir_type = OVERLAY_DIR;
                break;
            case ITEM_STICKER:
                sub_dir_type = STICKER_DIR;
                break;
            case ITEM_TIME_STICKER:
                sub_dir_type = TIME_STICKER_DIR;
                break;
            case ITEM_EMOTICON:
                sub_dir_type = EMOTICON_DIR;
                break;
            // FILTER and GIFT leave sub_dir_type null. String concatenation then starts dir_path
            // with the text null, and the result is false unless a folder at that path exists.
            case ITEM_GIFT:
                break;
        }
        if (isThumbnail) {
            dir_path = sub_dir_type + File.separator + TYPE_THUMBNAIL;
            item_id += "_t";
        } else {
            dir_path = sub_dir_type + File.separator + TYPE_CONTENT;
        }

        File myDir = new File(dir_path);
        if (!myDir.exists()) {
            return false;
        }
        // Only the last extension is compared. An item id that itself contains a dot still
        // matches, because the substring keeps everything before the final dot.
        ArrayList<String> idList = new ArrayList<>(Arrays.asList(myDir.list()));
        for (int i = 0; i < idList.size(); i++) {
            String s = idList.get(i);
            s = s.substring(0, s.lastIndexOf("."));
            if (s.equals(item_id)) {
                isExist = true;
                break;
            }
        }
        CustomLog.d(TAG, "findContent End, isExist : " + isExist);
        return isExist;
    }

    /**
     * Unlike checkStickerContent, the item list comes from the single .argo JSON file in the
     * STICKER folder root, not from DBHelper. No file gives an empty result. More than one file is
     * logged as an error and also gives an empty result.
     */
    public ArrayList<String> checkStickerContent2() {
        ArrayList<String> readyContentItemIdList = new ArrayList<>();
        File dir = new File(STICKER_DIR);
        if (!dir.exists()) {
            boolean isMakeDir = dir.mkdir();
            CustomLog.v(TAG, "overlay dir making successed ? " + isMakeDir);
        } else {
            if (dir.isDirectory()) {
                String[] contentFile = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.contains(".argo");
                    }
                });

                ArrayList<FilterItemElement> elementList = new ArrayList<>();
                if (contentFile.length == 0) {
                    //정보가 없다고 판단
                } else if (contentFile.length > 1) {
                    //내부 구성이 이상함. 에러
                    CustomLog.e(TAG, "[checkOverlayContent] contentFile이 여러개");
                } else if (contentFile[0] != null) {
                    String tmp = STICKER_DIR + File.separator + contentFile[0];
                    try {
                        JSONArray json = new JSONArray(Utils.readFileToText(tmp));
                        Gson gson = new Gson();
                        for (int i = 0; i < json.length(); ++i) {
                            elementList.add(gson.fromJson(json.getJSONObject(i).toString(), FilterItemElement.class));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // If the CONTENT folder is missing it is created, and the result stays empty,
                // since no content can be present yet.
                if (!elementList.isEmpty()) {
                    File overlayDir_Contents = new File(dir, ItemContentManager.TYPE_CONTENT);
                    if (overlayDir_Contents.exists()) {
                        ArrayList<String> contents = new ArrayList<>(Arrays.asList(overlayDir_Contents.list()));
                        //스티커 콘텐츠 파일 이름에서 확장자 제거
                        for (int i = 0; i < contents.size(); i++) {
                            String name = contents.get(i);
                            name = name.substring(0, name.lastIndexOf("."));
                            contents.set(i, name);
                        }

                        for (int j = 0; j < elementList.size(); j++) {
                            String key = elementList.get(j).getItemId();
                            if (contents.contains(key)) {
                                readyContentItemIdList.add(key);
                            }
                        }
                    } else {
                        overlayDir_Contents.mkdir();
                    }
                }
            }
        }
        return readyContentItemIdList;
    }

    /**
     * Maps the display titles in the filter list to FilterType values. Several map to differently
     * named values, for example Chilly to HUDSON and Soft to SIERRA. Any title not listed gives
     * null.
     */
    private FilterType convertFilterNameToType(String name) {
        switch (name) {
            case "Normal":
                return FilterType.NONE;
            case "Lomo":
                return FilterType.LOMO;
            case "Toon":
                return FilterType.TOON;
            case "Sketch":
                return FilterType.SKETCH;
            case "Amatorka":
                return FilterType.LOOKUP_AMATORKA;
            case "Miss etikate":
                return FilterType.LOOKUP_MISS_ETIKATE;
            case "Grayscale":
                return FilterType.GRAYSCALE;
            case "Sepia":
                return FilterType.SEPIA;
            case "Haze":
                return FilterType.HAZE;
            case "Polaroid":
                return FilterType.EARLYBIRD;
            case "Chilly":
                return FilterType.HUDSON;
            case "Warm":
                return FilterType.HEFE;
            case "Bulge":
                return FilterType.BULGE_DISTORTION;
            case "Pinch":
                return FilterType.PINCH_DISTORTION;
            case "Soft":
                return FilterType.SIERRA;
            case "Nostalgia":
                return FilterType.NASHBILLE;
            case "Light":
                return FilterType.RISE;
            case "Metal":
                return FilterType.BRANNAN;
        }
        return null;
    }

    public void downloadAllContent() {
    }

    public void downloadOverlayContent() {
    }

    // Asset으로부터 Filter 동영상 리스트(.argo)와 썸네일(.zip)을 다운로드 디렉토리 하위 폴더로 가져와 썸네일은 압축해제를 해줌
    private void moveContentFromAsset() {
        File dir = new File(FILTER_DIR);
        // A plain file at the folder path would block mkdir, so it is removed and a folder is
        // created in its place.
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdir();
        }

        String knownFileName = "videofilters.argo";
        String knownZipFile = "videofilters_thumb.zip";

        AssetManager am = this.context.getResources().getAssets();
        byte[] buffer = new byte[1024];
        InputStream is1 = null;
        FileOutputStream fos = null;
        try {

            // 이전에 복사된 zip 파일이 있으면 지우고 새로 복사
            File existZip = new File(FILTER_DIR + File.separator + knownZipFile);
            if (existZip.exists()) {
                existZip.delete();
            }

            is1 = am.open(knownZipFile);
            fos = new FileOutputStream(FILTER_DIR + File.separator + knownZipFile);
            InputStream zis = is1;

            int count;
            // read returns -1 at end of stream, which stops the loop. Writing only count bytes
            // keeps stale buffer bytes out of the copy when the last read is short.
            while ((count = zis.read(buffer)) > 0) {
                try {
                    fos.write(buffer, 0, count);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write removes the partial zip and stops the copy, so nothing
                    // incomplete is unpacked afterwards.
                    new File(FILTER_DIR + File.separator + knownZipFile).delete();
                    throw e;
                }
            }

            // 이전에 복사된 필터 리스트 파일이 있으면 지우고 새로 복사
            File existFilterJson = new File(FILTER_DIR + File.separator + knownFileName);
            if (existFilterJson.exists()) {
                existFilterJson.delete();
            }
            // The first pair of streams is closed here because the fos and is1 variables are
            // reused for the second copy, and the finally block closes only whatever they point to
            // last.
            fos.close();
            is1.close();
            is1 = am.open(knownFileName);

            fos = new FileOutputStream(FILTER_DIR + File.separator + knownFileName);
            zis = is1;
            while ((count = zis.read(buffer)) > 0) {
                try {
                    fos.write(buffer, 0, count);
                } catch (Exception e) {
                    e.printStackTrace();
                    String targetDirPath = FILTER_DIR + File.separator + "videofilters_thumb.zip";
                    unzipResourse(targetDirPath, FILTER_DIR + File.separator + TYPE_THUMBNAIL);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            String targetDirPath = FILTER_DIR + File.separator + "videofilters_thumb.zip";
            unzipResourse(targetDirPath, FILTER_DIR + File.separator + TYPE_THUMBNAIL);
        } catch (Exception e) {
            e.printStackTrace();
            String targetDirPath = FILTER_DIR + File.separator + "videofilters_thumb.zip";
            unzipResourse(targetDirPath, FILTER_DIR + File.separator + TYPE_THUMBNAIL);
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (is1 != null)
                    is1.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // asset 리소스 복사 후 썸네일 압축 해제
            String targetDirPath = FILTER_DIR + File.separator + "videofilters_thumb.zip";
            unzipResourse(targetDirPath, FILTER_DIR + File.separator + TYPE_THUMBNAIL);
        }
    }
}
