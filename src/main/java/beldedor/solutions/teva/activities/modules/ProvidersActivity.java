package beldedor.solutions.teva.activities.modules;

import android.support.v7.app.AppCompatActivity;

/**
 * Providers screen. Only its type is used here, as Almacen's pActivity field.
 */
public class ProvidersActivity extends AppCompatActivity {
}
