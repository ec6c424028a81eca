package beldedor.solutions.teva.activities.modules;

import android.support.v7.app.AppCompatActivity;

/**
 * Chats list screen. Only its type is used here, as Almacen's chatsActivity field.
 */
public class ChatsActivity extends AppCompatActivity {
}
