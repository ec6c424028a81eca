/*
 * Holds app-wide state for the whole process in a single Application object: session values, the
 * current event and its styling, provider and transfer lists, chat status, live activity
 * references and menu click flags. onCreate runs when Android creates the application. It stores
 * the application context in a static field and starts OneSignal push handling with its opened and
 * received handlers. Apart from getContext, every other method is a plain getter or setter over
 * one field, so one screen writes a value and another reads it later. Nothing here persists the
 * fields or synchronizes access, and each field starts as null, false or 0 until a setter runs.
 */
package beldedor.solutions.teva.utils;

import android.app.Application;
import android.content.Context;

import com.github.chrisbanes.photoview.PhotoView;
import com.onesignal.OneSignal;

import beldedor.solutions.teva.activities.modules.ChatDetailActivity;
import beldedor.solutions.teva.activities.modules.ChatsActivity;
import beldedor.solutions.teva.activities.modules.ProvidersActivity;
import beldedor.solutions.teva.handlers.MyNotificationOpenedHandler;
import beldedor.solutions.teva.handlers.MyNotificationReceivedHandler;
import beldedor.solutions.teva.model.Evento;
import beldedor.solutions.teva.model.PassengerModel;
import beldedor.solutions.teva.model.Register;
import beldedor.solutions.teva.model.User;
import beldedor.solutions.teva.model.VehicleTypeModel;

import java.util.ArrayList;

/**
 * Android builds this instance before any activity when the manifest names it as the application
 * class, so its fields outlive single screens for as long as the process lives.
 */
public class Almacen extends Application{

    /**
     * Static so code with no Context at hand can reach one through getContext. It holds the
     * application context, not an activity, and stays null until onCreate has run.
     */
    private static Context context;

    /*Variables para algunos fragment*/
    private ArrayList<Register> registerData;
    /**
     * Lists here and below are kept by reference: each getter returns the very list passed to its
     * setter, so a change made through one reader is seen by every other reader.
     */
    private ArrayList<Evento> eventosValidos;
    private PhotoView photoView;

    /*Variables de usuario*/
    private String uid;
    /**
     * The session token and its refresh token live only in this field, so a new process starts
     * with both null until some caller sets them again.
     */
    private String token;
    private String refreshToken;
    private String imageUrl;
    private String facebookUrl;
    private String twitterUrl;
    private String instagramUrl;

    /*Variables del Evento*/
    private String color;
    private String bgColor;
    private Evento evento;
    private String urlLogo;
    private User user;
    /**
     * Has no initializer, so it reads false until setShowing is called.
     */
    private boolean isShowing;

    /*Obtener/Mandar datos de providers*/
    private PassengerModel pasajero;
    private ArrayList<PassengerModel> arrayOrigen;
    private ArrayList<PassengerModel> arrayDestino;
    private ArrayList<VehicleTypeModel> vehicleTypes;

    /*Varibles de foro y chat*/
    private boolean privateForum = false;
    /**
     * Defaults to false like privateForum. The two ints below default to 0, so 0 is what a reader
     * gets before any chat id has been set.
     */
    private boolean habemusChat = false;
    private int idChat;
    private int lastChatActive;
    /**
     * Holds running activity objects rather than data, so other code can call into a live screen
     * directly. Each reference stays here until its setter replaces it, including after that
     * screen has finished.
     */
    private ChatsActivity chatsActivity;
    private ChatDetailActivity activity;
    private boolean isUserInChatsActivity = false;
    private String chosenLang;

    /*Variables para el modulo de providers*/
    private ProvidersActivity pActivity;

    /*Variables para galeria*/
    private String galleryModuleImageUrl;

    /*URL para redes sociales */
    private String LinkedinUrl;
    private String YoutubeUrl;

    /*Para asegurarse de que la actividad principal se cargo*/
    private boolean finishedLoading = false;
    //Para saber si se hace click en el menu desde cualquier vista
    private boolean speakerItemClicked = false;
    /**
     * Each flag starts false and changes only through its setter. Nothing here clears a flag once
     * it has been read, so a reader that acts on true must reset it itself, or the same click is
     * seen again.
     */
    private boolean contactsItemClicked = false;
    private boolean asistentesItemClicked = false;
    private boolean transferIconClicked = false;
    private boolean transferItemClicked = false;
    private boolean locationsItemClicked = false;
    private boolean cameraIconClicked = false;
    private boolean galleryImageClicked = false;

    //Para providers
    private boolean newCarButtonClicked = false;

    /**
     * Returns whatever onCreate stored, so the result is null if this is called before the
     * application has been created.
     */
    public static Context getContext(){
        return context;
    }

    @Override
    public void onCreate() {
        // Runs the framework's own setup first. The context is then stored before OneSignal
        // starts, so code running from that point finds getContext non-null. With the Notification
        // in-focus option, OneSignal shows pushes as system notifications even while the app is in
        // the foreground.
        super.onCreate();
        context = getApplicationContext();

        // OneSignal Initialization
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .setNotificationReceivedHandler(new MyNotificationReceivedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();
    }

    public ArrayList<Register> getRegisterData() {
        return registerData;
    }

    public void setRegisterData(ArrayList<Register> registerData) {
        this.registerData = registerData;
    }

    public ArrayList<Evento> getEventosValidos() {
        return eventosValidos;
    }

    public void setEventosValidos(ArrayList<Evento> eventosValidos) {
        this.eventosValidos = eventosValidos;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Plain accessor for refreshToken; it returns null until setRefreshToken has been called.
     */
    public String getRefreshToken() { return refreshToken; }

    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

    /**
     * Reads the field user; setCurrentUser below writes that same field.
     */
    public User getCurrentUser() {
        return user;
    }

    public void setCurrentUser(User user) {
        this.user = user;
    }

    public Evento getEvento() {
        return evento;
    }

    public void setEvento(Evento evento) {
        this.evento = evento;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Writes isShowing directly because the parameter name differs from the field's, so no this
     * prefix is needed.
     */
    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getFacebookUrl() { return facebookUrl; }

    public void setFacebookUrl(String facebookUrl) { this.facebookUrl = facebookUrl; }

    public String getTwitterUrl() { return twitterUrl; }

    public void setTwitterUrl(String twitterUrl) { this.twitterUrl = twitterUrl; }

    public String getInstagramUrl() { return instagramUrl; }

    public void setInstagramUrl(String instagramUrl) { this.instagramUrl = instagramUrl; }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Returns privateForum, which is explicitly false until setPrivateForum changes it.
     */
    public boolean isPrivateForum() {
        return privateForum;
    }

    public void setPrivateForum(boolean privateForum) {
        this.privateForum = privateForum;
    }

    public String getUrlLogo() { return urlLogo; }

    public void setUrlLogo(String urlLogo) { this.urlLogo = urlLogo; }

    public PassengerModel getPasajero() {
        return pasajero;
    }

    public void setPasajero(PassengerModel pasajero) {
        this.pasajero = pasajero;
    }

    public ArrayList<PassengerModel> getArrayOrigen() {
        return arrayOrigen;
    }

    public void setArrayOrigen(ArrayList<PassengerModel> arrayOrigen) {
        this.arrayOrigen = arrayOrigen;
    }

    public ArrayList<PassengerModel> getArrayDestino() {
        return arrayDestino;
    }

    public void setArrayDestino(ArrayList<PassengerModel> arrayDestino) {
        this.arrayDestino = arrayDestino;
    }

    public ArrayList<VehicleTypeModel> getVehicleTypes() {
        return vehicleTypes;
    }

    public void setVehicleTypes(ArrayList<VehicleTypeModel> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

    public boolean isHabemusChat() {
        return habemusChat;
    }

    public void setHabemusChat(boolean habemusChat) {
        this.habemusChat = habemusChat;
    }

    public int getIdChat() {
        return idChat;
    }

    public void setIdChat(int idChat) {
        this.idChat = idChat;
    }

    /**
     * Returns the ChatDetailActivity stored in the field activity, not the ChatsActivity that
     * getChatsActivity returns.
     */
    public ChatDetailActivity getActivity() {
        return activity;
    }

    public void setActivity(ChatDetailActivity activity) {
        this.activity = activity;
    }

    public int getLastChatActive() {
        return lastChatActive;
    }

    public void setLastChatActive(int lastChatActive) {
        this.lastChatActive = lastChatActive;
    }

    public ChatsActivity getChatsActivity() {
        return chatsActivity;
    }

    public void setChatsActivity(ChatsActivity chatsActivity) { this.chatsActivity = chatsActivity; }

    public boolean isUserInChatsActivity() { return isUserInChatsActivity; }

    /**
     * Writes the flag that isUserInChatsActivity reads; it starts false until some caller sets it.
     */
    public void setUserInChatsActivity(boolean userInChatsActivity) { isUserInChatsActivity = userInChatsActivity; }

    /**
     * The lower-case p follows the field name pActivity, so getpActivity and setpActivity are the
     * exact names callers must use.
     */
    public ProvidersActivity getpActivity() { return pActivity; }

    public void setpActivity(ProvidersActivity pActivity) { this.pActivity = pActivity; }

    public String getGalleryModuleImageUrl() { return galleryModuleImageUrl; }

    public void setGalleryModuleImageUrl(String galleryModuleImageUrl) { this.galleryModuleImageUrl = galleryModuleImageUrl; }

    /**
     * Returns the one shared PhotoView instance most recently given to setPhotoView, or null if
     * none has been set.
     */
    public PhotoView getPhotoView() { return photoView; }

    public void setPhotoView(PhotoView photoView) { this.photoView = photoView; }

    public String getLinkedinUrl() { return LinkedinUrl; }

    /**
     * The fields LinkedinUrl and YoutubeUrl start with a capital, so their setters assign without
     * this, while the accessors keep the usual getLinkedinUrl and getYoutubeUrl form.
     */
    public void setLinkedinUrl(String linkedinUrl) { LinkedinUrl = linkedinUrl; }

    public String getYoutubeUrl() { return YoutubeUrl; }

    public void setYoutubeUrl(String youtubeUrl) { YoutubeUrl = youtubeUrl; }

    public boolean isFinishedLoading() { return finishedLoading; }

    public void setFinishedLoading(boolean finishedLoading) { this.finishedLoading = finishedLoading; }

    public boolean isSpeakerItemClicked() { return speakerItemClicked; }

    public void setSpeakerItemClicked(boolean speakerItemClicked) { this.speakerItemClicked = speakerItemClicked; }

    public boolean isContactsItemClicked() { return contactsItemClicked; }

    public void setContactsItemClicked(boolean contactsItemClicked) { this.contactsItemClicked = contactsItemClicked; }

    public boolean isAsistentesItemClicked() { return asistentesItemClicked; }

    public void setAsistentesItemClicked(boolean asistentesItemClicked) { this.asistentesItemClicked = asistentesItemClicked; }

    public boolean isTransferIconClicked() { return transferIconClicked; }

    public void setTransferIconClicked(boolean transferIconClicked) { this.transferIconClicked = transferIconClicked; }

    public boolean isTransferItemClicked() { return transferItemClicked; }

    public void setTransferItemClicked(boolean transferItemClicked) { this.transferItemClicked = transferItemClicked; }

    public boolean isLocationsItemClicked() { return locationsItemClicked; }

    public void setLocationsItemClicked(boolean locationsItemClicked) { this.locationsItemClicked = locationsItemClicked; }

    public boolean isCameraIconClicked() { return cameraIconClicked; }

    public void setCameraIconClicked(boolean cameraIconClicked) { this.cameraIconClicked = cameraIconClicked; }

    public boolean isGalleryImageClicked() { return galleryImageClicked; }

    public void setGalleryImageClicked(boolean galleryImageClicked) { this.galleryImageClicked = galleryImageClicked; }

    public boolean isNewCarButtonClicked() { return newCarButtonClicked; }

    /**
     * Like the menu flags above, newCarButtonClicked stays true after being set until a caller
     * passes false.
     */
    public void setNewCarButtonClicked(boolean newCarButtonClicked) { this.newCarButtonClicked = newCarButtonClicked; }

    public String getChosenLang() { return chosenLang; }

    /**
     * chosenLang starts null, so readers have to handle the case where no language has been chosen
     * yet.
     */
    public void setChosenLang(String chosenLang) { this.chosenLang = chosenLang; }
}
