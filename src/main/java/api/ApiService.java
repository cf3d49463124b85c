/*
 * Declares each forum endpoint as a Retrofit call. Reads are GETs with query parameters, writes
 * are form-encoded POSTs, and the two uploads are multipart. The Retrofit from ApiClient builds
 * the implementation, and Gson maps each JSON body onto a models class. Nothing is sent until the
 * returned Call is enqueued or executed, and one Call runs only once. The signed methods all take
 * userid and token, but their parameter order differs from method to method.
 */
package api;

import java.util.List;

import models.Category;
import models.FeedbackResult;
import models.LoginResponse;
import models.MessageItem;
import models.MessageResponse;
import models.Post;
import models.PostDetail;
import models.PostReplyResponse;
import models.RegisterResponse;
import models.Reply;
import models.UploadResponse;
import models.UserInfoResponse;
import models.VersionInfo;
import models.VoteResponse;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The forum's HTTP API. Ranges (from, to) are 1-based and inclusive: 1/20, 21/40, ...
 * Calls carrying userid and token are signed; a token that is not the user's gets HTTP 400.
 */
public interface ApiService {
    /**
     * Takes no from/to range, unlike the list calls that follow.
     */
    @GET("api/updated")
    Call<List<Post>> getUpdated();

    /**
     * The later list calls share this from/to pair; CatPosts asks getCatPosts for 1 to 20.
     */
    @GET("api/posts")
    Call<List<Post>> getPosts(@Query("from") int from, @Query("to") int to);

    @GET("api/mostviewed")
    Call<List<Post>> getMostViewed(@Query("from") int from, @Query("to") int to);

    @GET("api/mostliked")
    Call<List<Post>> getMostLiked(@Query("from") int from, @Query("to") int to);

    @GET("api/mostreplied")
    Call<List<Post>> getMostReplied(@Query("from") int from, @Query("to") int to);

    /**
     * The userid here picks whose posts are listed and goes out without a token.
     */
    @GET("api/userposts")
    Call<List<Post>> getUserPosts(@Query("userid") int userid, @Query("from") int from, @Query("to") int to);

    @GET("api/userreplies")
    Call<List<Post>> getUserReplies(@Query("userid") int userid, @Query("from") int from, @Query("to") int to);

    @GET("api/catposts")
    Call<List<Post>> getCatPosts(@Query("catid") int catid, @Query("from") int from, @Query("to") int to);

    /**
     * The text goes out as the q query value, URL-encoded by Retrofit; no range is sent.
     */
    @GET("api/search")
    Call<List<Post>> search(@Query("q") String text);

    @GET("api/categories")
    Call<List<Category>> getCategories();

    /**
     * Returns the list model Post for a single id, with the userid sent alongside and unsigned.
     */
    @GET("api/post")
    Call<Post> getPostDetails(@Query("userid") int userid, @Query("id") int id);

    /**
     * Same userid and id pair as getPostDetails, but the answer is a list of Reply.
     */
    @GET("api/replies")
    Call<List<Reply>> getReplies(@Query("userid") int userid, @Query("id") int id);

    /**
     * Unlike getPostDetails, it takes only the id and returns PostDetail, which carries tags and
     * postid.
     */
    @GET("api/getpost")
    Call<PostDetail> getPost(@Query("id") int id);

    @GET("api/userinfo")
    Call<UserInfoResponse> getUserInfo(@Query("userid") int userid);

    /**
     * VersionInfo holds its version code as a float.
     */
    @GET("api/version")
    Call<VersionInfo> getVersion();

    /**
     * All four fields are Strings, so arguments passed in the wrong order still compile.
     */
    @FormUrlEncoded
    @POST("api/register")
    Call<RegisterResponse> register(@Field("username") String username, @Field("mobile") String mobile,
                                    @Field("email") String email, @Field("password") String password);

    /**
     * LoginActivity sends this after its local checks; the token in the answer is what the signed
     * calls later send.
     */
    @FormUrlEncoded
    @POST("api/login")
    Call<LoginResponse> login(@Field("username") String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("api/feedback")
    Call<FeedbackResult> sendFeedback(@Field("name") String name, @Field("email") String email,
                                      @Field("content") String content);

    /**
     * Tags travel as one string field next to title and content.
     */
    @FormUrlEncoded
    @POST("api/newpost")
    Call<MessageResponse> createPost(@Field("userid") int userid, @Field("token") String token, @Field("catid") int catid,
                                     @Field("title") String title, @Field("content") String content, @Field("tags") String tags);

    /**
     * id comes first here, while votePost puts userid first; int arguments in swapped positions
     * still compile.
     */
    @FormUrlEncoded
    @POST("api/editpost")
    Call<MessageResponse> editPost(@Field("id") int id, @Field("userid") int userid, @Field("token") String token,
                                   @Field("title") String title, @Field("content") String content, @Field("tags") String tags);

    @FormUrlEncoded
    @POST("api/deletepost")
    Call<MessageResponse> deletePost(@Field("id") int id, @Field("userid") int userid, @Field("token") String token);

    /**
     * token is the last field here, after content, whereas editReply takes content after token.
     */
    @FormUrlEncoded
    @POST("api/reply")
    Call<PostReplyResponse> sendReply(@Field("id") int id, @Field("userid") int userid, @Field("content") String content,
                                      @Field("token") String token);

    /** Edits the reply whose id is given. */
    @FormUrlEncoded
    @POST("api/editreply")
    Call<MessageResponse> editReply(@Field("id") int id, @Field("userid") int userid, @Field("token") String token,
                                @Field("content") String content);

    /**
     * Same shape as deletePost, with a reply id in place of the post id.
     */
    @FormUrlEncoded
    @POST("api/deletereply")
    Call<MessageResponse> deleteReply(@Field("id") int id, @Field("userid") int userid, @Field("token") String token);

    /**
     * userid comes before id here, the reverse of editPost and deletePost.
     */
    @FormUrlEncoded
    @POST("api/votepost")
    Call<VoteResponse> votePost(@Field("userid") int userid, @Field("id") int id, @Field("token") String token,
                                @Field("vote") int vote);

    /**
     * Same field order as votePost.
     */
    @FormUrlEncoded
    @POST("api/votereply")
    Call<VoteResponse> voteReply(@Field("userid") int userid, @Field("id") int id, @Field("token") String token,
                                 @Field("vote") int vote);

    /**
     * Besides the signing userid and token, it carries a username and the touserid of the
     * receiver.
     */
    @FormUrlEncoded
    @POST("api/sendmessage")
    Call<MessageResponse> sendMessage(@Field("userid") int userid, @Field("username") String username,
                                      @Field("touserid") int touserid, @Field("token") String token,
                                      @Field("message") String message);

    /**
     * A POST, unlike the other lists: userid, token and the range travel in the form body rather
     * than the URL.
     */
    @FormUrlEncoded
    @POST("api/inbox")
    Call<List<MessageItem>> getInbox(@Field("userid") int userid, @Field("token") String token,
                                     @Field("from") int from, @Field("to") int to);

    /**
     * Same shape as getInbox; it answers with the same MessageItem list.
     */
    @FormUrlEncoded
    @POST("api/sent")
    Call<List<MessageItem>> getSent(@Field("userid") int userid, @Field("token") String token,
                                    @Field("from") int from, @Field("to") int to);

    /** An image for a post or reply. */
    @Multipart
    @POST("api/upload")
    Call<UploadResponse> uploadImage(@Part MultipartBody.Part image, @Part("userid") RequestBody userid);

    /** The user's new avatar (signed). */
    @Multipart
    @POST("api/avatar")
    Call<UploadResponse> uploadImage(@Part MultipartBody.Part image, @Part("userid") RequestBody userid,
                                     @Part("token") RequestBody token);
}
