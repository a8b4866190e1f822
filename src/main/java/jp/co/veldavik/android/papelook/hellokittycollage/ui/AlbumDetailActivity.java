/*
 * Shows one album's photos in a grid and lets the user open a photo, rename or delete the album,
 * or pick photos and pass them to an external book-creating app through an intent. onCreate reads
 * the album name and id from the launching intent, then MyImageDownloader loads the album's file
 * rows off the UI thread and installs a MyImageAdapter. Each grid cell then decodes its own
 * preview in a separate AsyncTask. A selection mode, flagged by mSharingTolot and backed by
 * mIsShareToLot, changes what a tap does, and each switch rebuilds the adapter so the checkboxes
 * follow it. The caller learns whether anything changed through the "editedAlbum" result extra
 * that backToAlbumScreen sets.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.CameraRollUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;


/**
 * The launching intent must carry the extras "name" (String), "id" (int) and FROM_TEMPLATE_SCREEN
 * (boolean); onCreate reads them through getExtras() and does not check for null.
 */
@SuppressWarnings("deprecation")
public class AlbumDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Pattern for the book's createDate, formatted in the device's default locale and time zone,
     * giving year/month/day hour:minute.
     */
    public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
    /**
     * When true, a tap on a photo opens the editor on that file's draft instead of the preview
     * screen.
     */
    public static final String FROM_TEMPLATE_SCREEN = "from_template_screen";

    /**
     * Returned to the caller as the "editedAlbum" extra; it is set by delete, rename and a reload
     * after a photo edit.
     */
    private boolean mIsEditedAlbum = false;
    /**
     * Replaced only on the UI thread, in MyImageDownloader.onPostExecute, so the adapter never
     * reads a list that the background load is still filling.
     */
    private ArrayList<TableFile> mFiles;

    private Button mBackAlbum;
    private Button mBackTolot;
    private Button mShareTolot;

    private ImageView mImgOption;
    private GridView mGvAlbum;
    private MyImageAdapter adapter;
    private int mAlbumID;

    /**
     * Selection-mode flag: getView uses it to show or hide each checkbox, and onItemClick uses it
     * to choose between toggling a selection and opening a photo.
     */
    private Boolean mSharingTolot = false;
    private TextView mAlbumTitle;
    private String mAlbumName;
    /**
     * Selection state indexed by grid position, with a fixed 1000 slots; the elements start as
     * null, and the loader sets the first mFiles.size() of them to false before getView unboxes
     * them into setChecked.
     */
    private Boolean[] mIsShareToLot = new Boolean[1000];
    /**
     * Shared app preferences; the editor is kept so that onResume can remove the "editedPhoto"
     * flag.
     */
    private SharedPreferences mSharedPreference;
    private Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_screen_detail);

        mAlbumTitle = (TextView) this.findViewById(R.id.tv_AlbumDetail_AlbumName);
        mBackAlbum = (Button) this.findViewById(R.id.bt_AlbumDetail_Back);
        mBackTolot = (Button) this.findViewById(R.id.bt_Share_ToLot_Back);
        mShareTolot = (Button) this.findViewById(R.id.bt_Share_ToLot);
        mImgOption = (ImageView) this.findViewById(R.id.iv_AlbumDetail_Dialog);
        mGvAlbum = (GridView) this.findViewById(R.id.gv_AlbumDetail_Photo);

        mGvAlbum.setOnItemClickListener(this);

        mSharedPreference = this.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreference.edit();

        // These extras have no defaults here: a missing "id" gives 0, and a missing
        // FROM_TEMPLATE_SCREEN gives false.
        mAlbumName = this.getIntent().getExtras().getString("name");
        mAlbumID = this.getIntent().getExtras().getInt("id");
        mFromTempScreen = this.getIntent().getExtras().getBoolean(FROM_TEMPLATE_SCREEN);

        //neu la draft thi an option
        TableAlbum album = TableAlbum.getAlbumById(SessionData.getReadableDb(), mAlbumID);

        // A draft album hides the share and option buttons, so it can be neither shared nor
        // renamed or deleted from this screen.
        if (album.isIsDraft())
        {
            mShareTolot.setVisibility(View.INVISIBLE);
            mImgOption.setVisibility(View.INVISIBLE);
        }
        mAlbumTitle.setText(mAlbumName);

        //load albums
        this.loadPhotoOfAlbum();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reports a screen view each time the activity becomes visible, not only on creation.
        AnalyticUtils.sendView("/AlbumDetailActivity");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, before the edited-photo check below.
        TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(), this);

        if (mSharedPreference != null)
        {
            // The flag is removed and committed before the reload, so one "editedPhoto" flag
            // causes exactly one reload; the album is also marked edited so the caller refreshes.
            if (mSharedPreference.getBoolean("editedPhoto", false))
            {
                mEditor.remove("editedPhoto");
                mEditor.commit();

                mIsEditedAlbum = true;
                this.loadPhotoOfAlbum();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Every back press outside selection mode goes through backToAlbumScreen, so the result
        // extra is always set before the screen finishes.
        this.backToAlbumScreen();
    }

    private void openDeletedDialog()
    {

        // Confirmation dialog; only OK deletes, and cancel just dismisses it.
        Builder deleteDialog = new Builder(this);
        deleteDialog.setTitle(R.string.tvStr_Dialog_DeleteAlbum);
        deleteDialog.setMessage(R.string.tvStr_Dialog_DeleteAlbumMessage);
        deleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        });

        deleteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The delete runs before the screen closes, so mIsEditedAlbum is already true when
                // backToAlbumScreen packs it into the result.
                deleteAlbum();
                backToAlbumScreen();
            }
        });

        deleteDialog.create().show();
    }

    private void openErrorDeleteDialog()
    {

        Builder deleteDialog = new Builder(this);
        deleteDialog.setTitle(getString(R.string.tvStr_Dialog_DeleteError));
        deleteDialog.setMessage(getString(R.string.tvStr_Dialog_DeleteErrorMessage));

        deleteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        });

        deleteDialog.create().show();
    }

    /**
     * The text field is pre-filled with the current name and the cursor is placed at its end; the
     * null check avoids calling length() on a missing name.
     */
    private void openRenameDialog()
    {

        Builder renameDialog = new Builder(this);

        final EditText edRename = new EditText(this);
        edRename.setText(mAlbumName);
        if (mAlbumName != null)
        {
            edRename.setSelection(mAlbumName.length());
        }

        renameDialog.setTitle(R.string.tvStr_Dialog_Rename_Header);
        renameDialog.setView(edRename);

        renameDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        });

        renameDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The field is updated before the database write so that later menu titles and
                // rename dialogs show the new name; an empty string is accepted as is.
                mAlbumName = edRename.getText().toString();
                renameAlbum(edRename.getText().toString());
            }
        });

        renameDialog.create().show();
    }

    /**
     * Sets the result, frees the grid's bitmaps and finishes; it is reached from the back button,
     * the back key outside selection mode, and a confirmed delete.
     */
    private void backToAlbumScreen()
    {
        Intent intent = new Intent();
        intent.putExtra("editedAlbum", mIsEditedAlbum);
        this.setResult(RESULT_OK, intent);

        ((MyImageAdapter) mGvAlbum.getAdapter()).destroyAll();
        // This must follow destroyAll, which loops over mFiles.size(): clearing first would make
        // that loop run zero times and leave every bitmap unrecycled.
        mFiles.clear();
        System.gc();
        this.finish();

    }

    /**
     * Also used as the caller's refresh flag. The album row goes before the default flag moves, so
     * the flag cannot land on the deleted album.
     */
    private void deleteAlbum()
    {
        AnalyticUtils.sendEvent("AlbumDetailActivity", "DeleteAlbum", "Delete Album", (long) mAlbumID);

        // Set first so the caller refreshes even though the database steps below run afterwards.
        mIsEditedAlbum = true;

        //check neu la default album thi set lai default dau tien
        TableAlbum oldDefault = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumID);
        //Delete album
        TableAlbum.deleteAlbum(SessionData.getWriteableDb(), mAlbumID);
        // The first remaining album is read after the delete, so it cannot be the deleted row.
        TableAlbum firstAlbum = TableAlbum.getFirstAlbum(SessionData.getWriteableDb());
        // The default flag moves only when the deleted album was the default; oldDefault was read
        // before the delete because the row no longer exists afterwards.
        if (oldDefault.isIsDefault())
        {
            firstAlbum.setIsDefault(true);
            TableAlbum.updateAlbum(SessionData.getWriteableDb(), firstAlbum);
        }

        //Delete all files in album
        TableFile.deleteAllFilesOfAlbum(SessionData.getWriteableDb(), mAlbumID);
    }

    private void renameAlbum(String name)
    {
        AnalyticUtils.sendEvent("AlbumDetailActivity", "AlbumRenamed", "Rename", (long) mAlbumID);
        mIsEditedAlbum = true;

        //khoi tao object hoan chinh
        TableAlbum tableAlbum = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumID);
        // The full row was loaded first, so updateAlbum writes back its other fields unchanged and
        // changes only the name.
        tableAlbum.setName(name);

        TableAlbum.updateAlbum(SessionData.getWriteableDb(), tableAlbum);

        //set lai ten
        TextView tv = (TextView) findViewById(R.id.tv_AlbumDetail_AlbumName);
        // Updates the header at once instead of reloading the screen.
        tv.setText(name);

    }

    /**
     * Each call starts a new loader task, which shows its own progress dialog and replaces the
     * adapter when it finishes.
     */
    private void loadPhotoOfAlbum()
    {
        MyImageDownloader down = new MyImageDownloader(this);
        down.execute();
    }

    @Override
    public void onBtnBackClick(View v)
    {
        this.backToAlbumScreen();
    }

    /**
     * Leaves selection mode and restores the normal header before sharing, but keeps mIsShareToLot
     * unchanged so the task can read which photos were picked.
     */
    public void onBtnShareToLotClick(View v)
    {
        // SaveToAlbumShare counts the saved photos up from zero; onPostExecute treats zero as
        // "nothing selected".
        mCountToShare = 0;
        mBackAlbum.setVisibility(View.VISIBLE);
        mBackTolot.setVisibility(View.GONE);
        mImgOption.setVisibility(View.VISIBLE);
        mShareTolot.setVisibility(View.GONE);
        LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpl.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
        lpl.addRule(RelativeLayout.LEFT_OF, mImgOption.getId());
        lpl.rightMargin = 8;
        lpl.leftMargin = 8;
        mAlbumTitle.setLayoutParams(lpl);
        mSharingTolot = false;
        // A new adapter is needed because an existing cell sets its checkbox visibility only when
        // it is first inflated.
        adapter = new MyImageAdapter(this);
        mGvAlbum.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // The Boolean argument is not read by doInBackground.
        SaveToAlbumShare saveAll = new SaveToAlbumShare();
        saveAll.execute(true);
    }

    /**
     * Writes each selected preview to a file off the UI thread, then builds and sends the book
     * intent on the UI thread; a non-cancelable progress dialog is shown in between.
     */
    private class SaveToAlbumShare extends AsyncTask<Boolean, Void, Void>
    {
        /**
         * Parallel to mFiles: a saved file path where the photo was selected, and null everywhere
         * else, so page numbers keep the grid positions.
         */
        String pathFile[];
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                pDialog = new ProgressDialog(AlbumDetailActivity.this);
                pDialog.setMessage(getResources().getString(R.string.tvStr_Share));
                pDialog.setCancelable(false);
                pDialog.show();
            }
            catch (Exception e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Boolean... params)
        {
            try
            {
                // Any exception stops the loop and is only logged; slots not yet reached stay null
                // and are left out of the book.
                pathFile = new String[mFiles.size()];
                for (int i = 0; i < mFiles.size(); i++)
                {
                    pathFile[i] = null;
                    // Unboxes the selection slot; the loader has set every slot up to
                    // mFiles.size() to false.
                    if (mIsShareToLot[i])
                    {
                        mCountToShare++;

                        TableFile tabFile = mFiles.get(i);
                        // The stored preview bytes are saved, not a fresh render; the grid index i
                        // is passed along with them.
                        byte[] blob = tabFile.getPreviewBytes();
                        //save ra file
                        pathFile[i] = CameraRollUtil.saveToCameraRollToLot(AlbumDetailActivity.this, blob, i);
                        ALog.e("", "pathFile: " + pathFile[i]);
                    }
                }
            }
            catch (Exception e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {

            super.onPostExecute(result);

            try
            {
                if (pDialog != null)
                {
                    if (pDialog.isShowing())
                    {
                        pDialog.dismiss();
                    }
                }

                // For example, three photos with two selected gives 2 here and sends the intent;
                // none selected shows the "must select image" error instead.
                if (mCountToShare > 0)
                {
                    // The intent carries three XML documents as string extras: "info", "book" and
                    // "content", plus one "page" + i extra for each saved image.
                    Intent intent = new Intent("com.tolot.android.action.CREATE_BOOK");
                    intent.putExtra("info", "<?xml version='1.0' encoding='UTF-8'?>" +

                            "<info>" +
                            "<version>1.0</version>" +
                            "<devCode>YOUR_DEV_CODE</devCode>" +
                            "<devName>\u00e5\u00b0\ufffd\u00e6\u00be\u00a4\u00e3\u20ac\u20ac\u00e4\u00b8\u20ac\u00e9\u0192\u017d</devName>" +
                            "<appCode>YOUR_APP_CODE</appCode>" +
                            "<appName>papelook</appName>" +
                            "</info>");

                    Date date = new Date();
                    // A new formatter is created for each share; the creation time is stamped into
                    // the book's createDate.
                    SimpleDateFormat outputFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
                    outputFormat.setTimeZone(TimeZone.getDefault());
                    intent.putExtra("book", "<?xml version='1.0' encoding='UTF-8'?>" +
                            "<book>" +
                            "<title>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u02c6\u00e3\u0192\u00ab</title>" +
                            "<subTitle>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u02c6\u00e3\u0192\u00ab</subTitle>" +
                            "<author>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e4\u00bd\u0153\u00e6\u02c6\ufffd\u00e8\u20ac\u2026</author>" +
                            "<description>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e8\u00aa\u00ac\u00e6\u02dc\u017d</description>" +
                            "<createDate>" + outputFormat.format(date) + "</createDate>" +
                            "<themeCode>1025</themeCode>" +
                            "</book>");


                    StringBuilder content = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                            "<package xmlns='http://www.idpf.org/2007/opf' prefix='cc: http://creativecommons.org/ns# rendition: http://www.idpf.org/vocab/rendition/#' unique-identifier='BookId' version='2.0'>" +
                            "<spine toc='ncx'>");


                    // For example, if positions 0 and 2 were saved, this adds the extras page0 and
                    // page2 and the spine entries idref='page0' and idref='page2'; no page1
                    // exists, so each itemref matches an extra key exactly.
                    for (int i = 0; i < pathFile.length; i++)
                    {
                        if (pathFile[i] != null)
                        {
                            StringBuilder page = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='no'?><!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN' 'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'><html><head></head>" +
                                    "<body class='tolot' data-page-type='page' data-item-lock='false'>" +
                                    "<article class='tolot' data-tag-type='item' data-item-type='image' >" +
                                    "<img src='" + pathFile[i] + "' />" +
                                    "</article></body></html>");
                            // Each page is an XHTML document holding one image whose src is the
                            // saved file path.
                            intent.putExtra("page" + i, page.toString());

                            content.append("<itemref idref='page" + i + "'/>");
                        }
                    }

                    content.append("</spine>");
                    content.append("</package>");
                    intent.putExtra("content", content.toString());
                    // If no installed app handles the action, a fixed web address is opened with
                    // ACTION_VIEW instead; any other exception falls to the outer catch and is
                    // only logged.
                    try
                    {
                        AlbumDetailActivity.this.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        AlbumDetailActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pass.auone.jp/app/detail?app_id=4898500000001&referer=4301")));
                    }

                }
                else
                {
                    // show dialog
                    DialogUtil.showDialog(AlbumDetailActivity.this, R.string.error, R.string.must_select_image).show();
                }
            }
            catch (Exception e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }

    }

    /**
     * Leaves selection mode and clears every selection, unlike the share button, which keeps the
     * selections for the share task.
     */
    public void onBtnToLotBackClick(View v)
    {
        // The loop clears only the first mFiles.size() slots, which are the only ones the adapter
        // reads.
        mCountToShare = 0;
        for (int i = 0; i < mFiles.size(); i++)
        {
            mIsShareToLot[i] = false;
        }

        mBackAlbum.setVisibility(View.VISIBLE);
        mBackTolot.setVisibility(View.GONE);
        mImgOption.setVisibility(View.VISIBLE);
        mShareTolot.setVisibility(View.GONE);

        LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpl.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
        lpl.addRule(RelativeLayout.LEFT_OF, mImgOption.getId());
        lpl.rightMargin = 8;
        lpl.leftMargin = 8;
        mAlbumTitle.setLayoutParams(lpl);

        mSharingTolot = false;
        adapter = new MyImageAdapter(this);
        mGvAlbum.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Album menu with three entries: delete, rename and cancel; cancel has no case below and only
     * closes the dialog.
     */
    public void onBtnOptionClick(View v)
    {
        AlertDialog.Builder adbMenu = new AlertDialog.Builder(this);
        adbMenu.setTitle(mAlbumName);
        adbMenu.setItems(new CharSequence[]{getString(R.string.tvStr_Dialog_DeleteAlbum), getString(R.string.rename_album), getString(R.string.cancel)}, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog passes the index of the tapped entry: 0 is delete, 1 is rename and 2
                // is cancel.
                switch (which)
                {
                    // Enters selection mode: it clears every selection, swaps the header buttons,
                    // re-anchors the title between them, and rebuilds the adapter so the
                    // checkboxes appear.
                    case -1:
                        mCountToShare = 0;
                        for (int i = 0; i < mFiles.size(); i++)
                        {
                            mIsShareToLot[i] = false;
                        }

                        mBackAlbum.setVisibility(View.GONE);
                        mBackTolot.setVisibility(View.VISIBLE);
                        mImgOption.setVisibility(View.GONE);
                        mShareTolot.setVisibility(View.VISIBLE);

                        LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpl.addRule(RelativeLayout.RIGHT_OF, mBackTolot.getId());
                        lpl.addRule(RelativeLayout.LEFT_OF, mShareTolot.getId());
                        lpl.rightMargin = 8;
                        lpl.leftMargin = 8;
                        mAlbumTitle.setLayoutParams(lpl);

                        mSharingTolot = true;
                        adapter = new MyImageAdapter(AlbumDetailActivity.this);
                        mGvAlbum.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;
                    case 0:
                        // Deletion needs more than two albums: with 3 the confirm dialog opens,
                        // and with 2 or fewer an error dialog explains that the album cannot be
                        // deleted.
                        int countAlbum = TableAlbum.getNumberOfAlbum(SessionData.getWriteableDb());
                        if (countAlbum > 2)
                        {
                            openDeletedDialog();
                        }
                        else
                        {
                            openErrorDeleteDialog();
                        }
                        break;
                    case 1:
                        openRenameDialog();
                        break;
                }
            }
        });

        adbMenu.setCancelable(true);
        adbMenu.create().show();
    }

    /**
     * Loads the album's file rows off the UI thread behind a non-cancelable progress dialog, then
     * installs them and a new adapter on the UI thread.
     */
    private class MyImageDownloader extends AsyncTask<Integer, String, String>
    {
        private ProgressDialog pDialog;
        private Context mContext;
        /**
         * Held in the task until onPostExecute, so mFiles changes only on the UI thread.
         */
        private ArrayList<TableFile> mLoadedFiles;

        public MyImageDownloader(Context c)
        {
            mContext = c;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getString(R.string.loadingPhotoMessage));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params)
        {
            //load file list
            mLoadedFiles = TableFile.getAllFilesOfAlbum(SessionData.getWriteableDb(), mAlbumID);
            // Resets the selections before any cell can read them, so a reload after an edit
            // starts with nothing selected.
            for (int i = 0; i < mLoadedFiles.size(); i++)
            {
                mIsShareToLot[i] = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A reload replaces the list and the adapter together; the old adapter's bitmaps are
            // not recycled here.
            mFiles = mLoadedFiles;
            adapter = new MyImageAdapter(mContext);
            mGvAlbum.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            try
            {
                pDialog.dismiss();
            }
            catch (Exception e)
            {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
    }

    /**
     * The position indexes mFiles and mIsShareToLot directly, because getItemId returns the
     * position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        ALog.e("", "onItemClick onItemClick onItemClick");
        // In selection mode a tap flips both the visible checkbox and the stored slot, keeping
        // them equal for the cell that was tapped.
        if (mSharingTolot)
        {
            CheckBox ckbox = (CheckBox) v.findViewById(R.id.itemCheckBox);

            if (ckbox.isChecked())
            {
                ckbox.setChecked(false);
                mIsShareToLot[position] = false;
            }
            else
            {
                ckbox.setChecked(true);
                mIsShareToLot[position] = true;
            }
        }
        else
        {
            // From the template flow the tap opens the editor on the file's draft; the edit-photo
            // flag is cleared both in SessionData and in the "NewEditPhotoActivity" preferences
            // first.
            if (mFromTempScreen)
            {
                SessionData.IS_EDIT_PHOTO = false;
                SharedPreferences pre = this.getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
                Editor editor = pre.edit();
                editor.putBoolean("is_edit_photo", false);
                editor.commit();
                Intent intent = new Intent(this, NewEditPhotoActivity.class);
                intent.putExtra("use_draft", true);
                int draftID = mFiles.get(position).getDraftId();
                ALog.e("Index", position + "_draft id: " + draftID);

                intent.putExtra("draft_id", draftID);
                startActivity(intent);
            }
            else
            {
                // The preview screen receives the position together with the album name and id.
                Intent i = new Intent(this, PreviewPhotoActivity.class);
                i.putExtra("photoPosition", position);
                i.putExtra("name", mAlbumName);
                i.putExtra("id", mAlbumID);
                this.startActivity(i);
            }
        }
    }

    /**
     * Grid adapter over mFiles: it inflates or reuses cells, sizes them, and decodes each preview
     * asynchronously.
     */
    private class MyImageAdapter extends BaseAdapter
    {
        private Context mContext;
        /**
         * Remembers the last ImageView handed out for each position, so destroyAll can recycle
         * their bitmaps; a reused cell can appear under more than one position.
         */
        private SparseArray<ImageView> views = new SparseArray<ImageView>();

        public MyImageAdapter(Context c)
        {
            super();
            mContext = c;
        }

        @Override
        public int getCount()
        {
            // Requires mFiles to be set, which happens only after the first load completes and
            // before any adapter is installed.
            return mFiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent)
        {

            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            final TableFile file = mFiles.get(position);


            final View view;
            ImageView itemImage = null;
            CheckBox ckbox = null;

            // A reused cell has its image cleared at once, so the previous position's photo is not
            // shown while the new decode runs.
            if (convertView != null)
            {
                view = (convertView);
                itemImage = (ImageView) view.findViewById(R.id.ivPhoto);
                itemImage.setImageBitmap(null);
                ckbox = (CheckBox) view.findViewById(R.id.itemCheckBox);
            }
            else
            {
                view = inflater.inflate(R.layout.album_screen_detail_list, null, false);
                itemImage = (ImageView) view.findViewById(R.id.ivPhoto);
                ckbox = (CheckBox) view.findViewById(R.id.itemCheckBox);

                // Checkbox visibility is decided only at inflation; switching modes therefore
                // rebuilds the adapter instead of reusing cells.
                if (mSharingTolot)
                {
                    ckbox.setVisibility(View.VISIBLE);
                }
                else
                {
                    ckbox.setVisibility(View.GONE);
                }

            }
            // The checked state is set for both new and reused cells, so a recycled checkbox never
            // shows another position's selection.
            ckbox.setChecked(mIsShareToLot[position]);

            Resources res = Resources.getSystem();
            // The row height is a quarter of the full screen height from system metrics; for
            // example, a 1920-pixel-tall screen gives 480-pixel rows.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, res.getDisplayMetrics().heightPixels / 4);

            itemImage.setLayoutParams(params);

            itemImage.setAdjustViewBounds(true);
            itemImage.setScaleType(ScaleType.CENTER_CROP);

            final ImageView imgView = itemImage;
            // The tag marks the position that the cell currently shows; a late decode checks it
            // before setting its bitmap.
            imgView.setTag(Integer.valueOf(position));
            // decode the preview off the UI thread, only show it if the cell is still visible
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
            {
                byte[] blob;
                Bitmap scaleBitmap = null;

                @Override
                protected String doInBackground(String... params)
                {
                    blob = file.getPreviewBytes();

                    if (blob != null)
                    {
                        try
                        {

                            // Decodes to about a third of the grid width; for example, a
                            // 1080-pixel-wide grid gives a target width of 360, with RGB_565
                            // pixels.
                            int width = mGvAlbum.getWidth() / 3;

                            scaleBitmap = DecodeImageUtil.decodeBlobToBitmap565(blob, width);
                        }
                        catch (Exception e)
                        {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result)
                {
                    int first = mGvAlbum.getFirstVisiblePosition();
                    int last = mGvAlbum.getLastVisiblePosition();
                    // The bitmap is applied only if the position is still on screen and the view
                    // still carries this position's tag; otherwise the cell was scrolled away or
                    // reused and the result is dropped.
                    if (position >= first && position <= last && Integer.valueOf(position).equals(imgView.getTag()))
                    {
                        imgView.setImageBitmap(scaleBitmap);
                        ALog.d("Album", "position: " + position + " first: " + first + " last: " + last);
                    }
                }

            };

            task.execute();

            // Overwrites any earlier view recorded for this position.
            views.put(position, itemImage);

            return view;
        }

        /**
         * Clears and recycles the bitmap of each recorded cell; the views are unusable for display
         * afterwards, so this runs only while the screen is finishing.
         */
        public void destroyAll()
        {
            // Only positions below mFiles.size() are visited, so it must run before the list is
            // cleared.
            for (int i = 0; i < mFiles.size(); i++)
            {
                ImageView imgView = views.get(i);
                if (imgView != null)
                {
                    BitmapDrawable drawDelete = (BitmapDrawable) imgView.getDrawable();
                    imgView.setImageBitmap(null);
                    if (drawDelete != null)
                    {
                        try
                        {
                            Bitmap bitmapDelete = drawDelete.getBitmap();
                            if (bitmapDelete != null)
                            {
                                bitmapDelete.recycle();
                            }
                        }
                        catch (Exception e)
                        {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        }

                    }
                }
            }
        }

    }

    /**
     * Count of photos saved by the last share task; it is reset whenever selection mode is entered
     * or left.
     */
    int mCountToShare = 0;
    private boolean mFromTempScreen = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In selection mode the back key only leaves that mode, clearing the selections and
        // restoring the normal header, instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mSharingTolot)
        {

            mCountToShare = 0;
            for (int i = 0; i < mFiles.size(); i++)
            {
                mIsShareToLot[i] = false;
            }

            mBackAlbum.setVisibility(View.VISIBLE);
            mBackTolot.setVisibility(View.GONE);
            mImgOption.setVisibility(View.VISIBLE);
            mShareTolot.setVisibility(View.GONE);

            LayoutParams lpl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpl.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
            lpl.addRule(RelativeLayout.LEFT_OF, mImgOption.getId());
            lpl.rightMargin = 8;
            lpl.leftMargin = 8;
            mAlbumTitle.setLayoutParams(lpl);

            mSharingTolot = false;
            adapter = new MyImageAdapter(this);
            mGvAlbum.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The superclass handler is skipped, so this key press does not also reach
            // onBackPressed and close the screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
