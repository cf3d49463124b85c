/*
 * Shows one user's profile, whose id comes from the "userid" fragment argument, and lets the
 * signed-in user replace their own avatar. onViewCreated binds the views, sets the buttons'
 * visibility from the session, shows a progress dialog and fetches the profile; the callback fills
 * the views and, on one's own profile, shows a subscription banner. An avatar change goes gallery
 * pick, then square crop, then downscale and JPEG compression, then upload. A successful upload
 * stores the new URL in SessionStore and detaches and reattaches the fragment, so the whole load
 * runs again.
 */
package ir.elmezo.q2a;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import cn.pedant.SweetAlert.SweetAlertDialog;

import models.UploadResponse;
import models.UserInfoResponse;

import api.ApiClient;
import api.ApiService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import retrofit2.Response;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.theartofdev.edmodo.cropper.CropImage;

public class UserInfoFragment extends Fragment {
    private ImageView userImage;
    private TextView usernameView,dateView,levelView, aboutView,pointsView, qpostsView, apostsView, upvotesView, downvotesView, upvotedsView, downvotedsView,isVipView;
    /**
     * Holds the open progress dialog, or null once dismissLoading has closed it; the profile load
     * and the avatar upload share it.
     */
    private SweetAlertDialog loadingDialog;
    /**
     * Each fragment keeps its own URL, so a profile loaded in another screen never
     * overwrites it. It stays null until a load succeeds, and the click handlers below pass that
     * null on.
     */
    private String imageUrl;
    /**
     * Set from a successful response: 1 selects the active-subscription banner, any other value
     * the purchase banner. It stays 0 until a load succeeds.
     */
    private int vipLevel;
    /**
     * End date text placed inside the active-subscription banner.
     */
    private String endDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    public void showLoading() {
        // The user can't cancel this dialog, so it stays until dismissLoading runs from a network
        // callback or from onDestroy.
        loadingDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText("لطفا صبر کنید");
        loadingDialog.setCancelable(false);
        loadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadingDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        loadingDialog.show();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //add references of ui
        userImage = getView().findViewById(R.id.userinfoimg);
        usernameView = getView().findViewById(R.id.userinfousername);
        dateView = getView().findViewById(R.id.userdate);
        levelView = getView().findViewById(R.id.level);
        aboutView = getView().findViewById(R.id.about);
        pointsView = getView().findViewById(R.id.points);
        qpostsView = getView().findViewById(R.id.qposts);
        apostsView = getView().findViewById(R.id.aposts);
        upvotesView = getView().findViewById(R.id.upvotes);
        downvotesView = getView().findViewById(R.id.downvotes);
        upvotedsView = getView().findViewById(R.id.upvoteds);
        downvotedsView = getView().findViewById(R.id.downvoteds);
        isVipView = getView().findViewById(R.id.isvip);
        Button sendPM = getView().findViewById(R.id.btn_send_pv_message);
        Button changeAvatar = getView().findViewById(R.id.btn_changeavatar);
        // The arguments must carry "userid"; UserPage's adapter puts it there.
        final int userId = getArguments().getInt("userid");
        SessionStore session = new SessionStore(getActivity());
        // Short-circuiting keeps parseInt from running on the empty id of a logged-out session.
        // When logged in, the stored id must still be numeric for parseInt to succeed.
        if (!session.isLoggedIn() || userId == Integer.parseInt(session.getUserId())) {
            sendPM.setVisibility(View.GONE);
        }
        // This is the reverse of the rule above. User 7 viewing profile 7 sees the change-avatar
        // button but not the message button; viewing profile 9, the reverse.
        if (!session.isLoggedIn() || userId != Integer.parseInt(session.getUserId())) {
            changeAvatar.setVisibility(View.GONE);
        }
        sendPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands NewMessage the profile's id, the name currently displayed and the avatar
                // URL.
                Intent intent = new Intent(getActivity(), NewMessage.class);
                intent.putExtra("fromuserid", userId);
                intent.putExtra("username", usernameView.getText().toString());
                intent.putExtra("img", imageUrl);
                startActivity(intent);
            }
        });
        changeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitle("هشدار");
                sweetAlertDialog.setContentText(getString(R.string.select_img_notice));
                sweetAlertDialog.setConfirmText("باشه");
                sweetAlertDialog.setCancelText("کنسل");
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        // Request code 400 routes the picked image to the first case of
                        // onActivityResult.
                        startActivityForResult(galleryIntent, 400);
                    }
                });
                sweetAlertDialog.show();
            }
        });
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the avatar in FullScreen under the "image_url" extra.
                Intent i = new Intent(getActivity(), FullScreen.class);
                i.putExtra("image_url", imageUrl);
                startActivity(i);
            }
        });
        // The dialog has to exist before loadProfile's callback, which dismisses it.
        showLoading();
        loadProfile(userId);
    }

    private void loadProfile(final int userid) {
        // Retrofit on Android delivers this callback on the main thread, so the views below are
        // updated directly.
        ApiClient.getClient().create(ApiService.class).getUserInfo(userid).enqueue(new retrofit2.Callback<UserInfoResponse>() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onResponse(retrofit2.Call<UserInfoResponse> call, Response<UserInfoResponse> response) {
                // The response can arrive after the view has been destroyed; returning early keeps
                // the code below from touching released views.
                if (getView() == null) return;
                dismissLoading();
                if (response.isSuccessful()) {
                    usernameView.setText(response.body().getUsername());
                    dateView.setText(response.body().getDate());
                    imageUrl = response.body().getImg();
                    // DiskCacheStrategy.NONE keeps Glide from reading the avatar from or writing
                    // it to its disk cache.
                    com.bumptech.glide.Glide.with(getActivity())
                            .load(imageUrl).apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(userImage);
                    levelView.setText(response.body().getLevel());
                    aboutView.setText(response.body().getAbout());
                    pointsView.setText(response.body().getPoints());
                    qpostsView.setText(response.body().getQposts());
                    apostsView.setText(response.body().getAposts());
                    upvotesView.setText(response.body().getUpvotes());
                    downvotesView.setText(response.body().getDownvotes());
                    upvotedsView.setText(response.body().getUpvoteds());
                    downvotedsView.setText(response.body().getDownvoteds());
                    vipLevel = response.body().getIsVip();
                    endDate = response.body().getEndDate();
                    Log.d("is_vip", String.valueOf(vipLevel));
                    Log.d("end_date", String.valueOf(endDate));
                }
                // This block runs whether or not the response succeeded. After a failed response
                // vipLevel keeps its earlier value, 0 on a first load, so one's own profile then
                // shows the purchase banner.
                SessionStore session = new SessionStore(getActivity());
                if (session.isLoggedIn() && userid == Integer.parseInt(session.getUserId())) {
                    // 1 gives the green banner containing endDate; any other value gives a red
                    // banner whose click opens Payment.
                    if (vipLevel==1){
                        isVipView.setVisibility(View.VISIBLE);
                        isVipView.setBackgroundResource(R.color.green);
                        isVipView.setText("شما اشتراک ویژه دارید و تاریخ انقضای آن  " + "\n" + " «" + endDate + "» " + "می باشد");
                    }else{
                        isVipView.setBackgroundResource(R.color.red);
                        isVipView.setLinkTextColor(Color.WHITE);
                        isVipView.setVisibility(View.VISIBLE);
                        isVipView.setText("شما اشتراک ویژه ندارید.برای خرید اشتراک کلیک کنید");
                        isVipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getContext(), Payment.class);
                                startActivity(intent);
                            }
                        });
                    }
                }else{
                    isVipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<UserInfoResponse> call, Throwable t) {
                // Same detach guard as onResponse. Only an IOException brings up the retry dialog;
                // any other failure just closes the progress dialog.
                if (getView() == null) return;
                dismissLoading();
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }
        });
    }

    private void showNoInternetDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                // Retry relaunches the host activity with its own intent and finishes the current
                // instance, so the whole screen, this fragment included, starts over.
                startActivity(getActivity().getIntent());
                getActivity().finish();
            }
        }).show();
    }

    private void dismissLoading() {
        // Nulling the field makes a second call do nothing, since a network callback and onDestroy
        // may both call this.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 400:
                // Cancelled or empty results are ignored. The 400:400 aspect ratio forces a square
                // crop, whose result comes back under CropImage's own request code.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    CropImage
                            .activity(selectedImage)
                            .setAspectRatio(400, 400).start(getContext(), this);
                }
                break;
            // Only a crop result under CROP_IMAGE_ACTIVITY_REQUEST_CODE is turned into an upload. Any exception
            // while reading or compressing is printed and shown as a toast, and nothing is uploaded.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), resultUri);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Wider than 512 px is scaled down to width 512 with the same aspect
                        // ratio. A 1024x1024 crop gives resizedHeight 1024/(1024/512) = 512, scale
                        // 0.5 and yTranslation (512 - 512)/2 = 0, so a 512x512 filtered copy is
                        // drawn. Images 512 px wide or narrower are compressed at their own size.
                        float bitmapWidth = bitmap.getWidth();
                        float bitmapHeight = bitmap.getHeight();
                        int quality = 95;
                        if (bitmapWidth > 512) {
                            float resizedWidth = 512;
                            float resizedHeight = bitmapHeight / (bitmapWidth / resizedWidth);
                            Bitmap out = Bitmap.createBitmap(512, (int) resizedHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(out);
                            float scale = resizedWidth / bitmapWidth;
                            float yTranslation = (resizedHeight - bitmapHeight * scale) / 2.0f;
                            Matrix transformation = new Matrix();
                            transformation.postTranslate(0, yTranslation);
                            transformation.preScale(scale, scale);
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            canvas.drawBitmap(bitmap, transformation, paint);
                            out.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            // The first attempt uses quality 100. While the output exceeds 500 KB
                            // by integer division (513024 bytes or more), the stream is reset and
                            // the image recompressed at 95, then 85, 75 and so on.
                            while (baos.toByteArray().length / 1024 > 500) {
                                baos.reset();
                                out.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                quality -= 10;
                            }
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            while (baos.toByteArray().length / 1024 > 500) {
                                baos.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                quality -= 10;
                            }
                        }
                        byte[] imageBytes = baos.toByteArray();
                        // Retrofit posts the callback to the main thread, so it can't run before
                        // this method returns, and the dialog shown next is in place by then.
                        uploadAvatar(imageBytes);
                        showLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }


    private void uploadAvatar(byte[] bytes) {
        // The stored id and token go as separate multipart parts next to the image, which is sent
        // under the form field "imgu".
        SessionStore session = new SessionStore(getContext());
        String userId = session.getUserId();
        String token = session.getToken();
        ApiClient.getClient().create(ApiService.class).uploadImage(MultipartBody.Part.createFormData("imgu", bytes + ".jpg",
                RequestBody.create(MediaType.parse("image/*"), bytes)),
                RequestBody.create(MediaType.parse("multipart/form-data"), userId),
                RequestBody.create(MediaType.parse("multipart/form-data"), token)).enqueue(new retrofit2.Callback<UploadResponse>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(retrofit2.Call<UploadResponse> call, Response<UploadResponse> response) {
                // getActivity is null once the fragment is detached, so the toasts and navigation
                // below are skipped then.
                if (getActivity() == null) return;
                dismissLoading();

                if (response.isSuccessful()) {
                    // On success the server's message is shown, and the returned URL is saved and
                    // the profile reloaded.
                    String msg = response.body().getMessage();
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    String url = response.body().getUrl();
                    saveImageAndRefresh(url);
                } else {
                    // HTTP 400 is handled as a rejected login. The session is wiped with empty
                    // strings so isLoggedIn turns false, MainActivity is started with CLEAR_TOP,
                    // and this activity finishes. Any other error code only closes the dialog.
                    if (response.code() == 400) {
                        Toast.makeText(getContext(), getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                        new SessionStore(getContext()).saveUser("", "", "", "");
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<UploadResponse> call, Throwable t) {
                if (getActivity() == null) return;
                dismissLoading();
                if (t instanceof IOException) {
                    Toast.makeText(getContext(), R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveImageAndRefresh(String url) {
        // Stores the new URL as the session avatar, then detaches and reattaches this fragment.
        // commitNow runs each step at once, and the reattach recreates the view, so onViewCreated
        // runs again and fetches the profile from the server.
        new SessionStore(getContext()).setImg(url);
        getFragmentManager().beginTransaction().detach(this).commitNow();
        getFragmentManager().beginTransaction().attach(this).commitNow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still open when the fragment is destroyed, so it does
        // not outlive its screen.
        dismissLoading();
    }
}
