/*
 * Shows the forum questions for one topic and lets the user post a new one. The topic id and title
 * come from the launching intent. Every network call runs on OkHttp's background thread and hands
 * UI work back with runOnUiThread. A successful fetch parses the JSON into the shared questions
 * field, sorts it, and installs a fresh QuestionAdapter. Posting a question from the dialog
 * triggers another fetch, so the list is rebuilt from the server each time. A session-expired
 * reply leads to a login dialog, and any other failure shows a closing error dialog.
 */
package beldedor.solutions.teva.activities.modules;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.adapters.QuestionAdapter;
import beldedor.solutions.teva.model.QuestionModel;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsActivity extends AppCompatActivity{

    private RecyclerView rView;
    private ActionBar actionBar;
    private Almacen almacen;
    private FloatingActionButton fab;
    /**
     * One client is shared by the list fetch and the question post, so both go through the same
     * OkHttp connection pool and dispatcher.
     */
    private OkHttpClient cliente = new OkHttpClient();
    /**
     * Replaced wholesale by each successful fetch. It is written on the callback thread inside the
     * synchronized block in getQuestions, never on the UI thread.
     */
    private ArrayList<QuestionModel> questions;
    private LinearLayoutManager lManager;
    /**
     * A new dialog is built on every fab tap and stored here so the button listeners can dismiss
     * it.
     */
    private Dialog customDialog;
    private String topic;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        almacen = (Almacen)getApplication();

        setContentView(R.layout.question_layout);
        // Defaults to 0 when the intent carries no "tid". The same value is used for the first
        // fetch, every reload and every post.
        final int tid = getIntent().getIntExtra("tid", 0);
        rView = findViewById(R.id.rview);
        rView.setHasFixedSize(true);

        fab = findViewById(R.id.fab);
        // Color.parseColor throws IllegalArgumentException if the stored color string cannot be
        // parsed, so a malformed value fails here during creation.
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(almacen.getColor())));
        topic = getIntent().getStringExtra("title");
        lManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rView.setLayoutManager(lManager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

        TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(topic);
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView reload = (ImageView)toolbar.findViewById(R.id.reload);
        // The reload arrow fetches without the connectivity check used at startup. With no
        // network, the request fails into onFailure and shows the error dialog.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getQuestions(tid);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();

        // The first fetch is only attempted when Utils reports connectivity. Otherwise the closing
        // alert is shown, and the list stays empty until a reload.
        if(Utils.isInternetAvailable(this)) {
            getQuestions(tid);
        } else {
            Utils.ShowAlertDialogClose(getString(R.string.nointernet), this, QuestionsActivity.this);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialog(tid);
            }
        });

    }

    /**
     * Builds the ask-question dialog. OK posts the text for the given topic id and then refreshes
     * the list, while Cancel only closes the dialog.
     */
    private void ShowDialog(final int tid) {
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and outside touches do nothing. Only the OK and Cancel
        // buttons close it.
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.ask_question_layout);

        Button okButton = (Button) customDialog.findViewById(R.id.okbutton);
        Button cancelButton = (Button) customDialog.findViewById(R.id.cancelbutton);
        final EditText question = (EditText) customDialog.findViewById(R.id.question);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The dialog is dismissed before sending, but the captured EditText still holds
                // its text, which is read a few lines below.
                customDialog.dismiss();
                // HttpUrl.parse returns null for a string that is not a valid http or https URL,
                // and newBuilder would then throw a NullPointerException.
                String url = HttpUrl.parse(getString(R.string.createforumquestionurl))
                        .newBuilder()
                        .build()
                        .toString();

                // The topic id and the text go as multipart form fields. No length check is made
                // here, so an empty field is posted as an empty "question" part.
                RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("tid", String.valueOf(tid))
                        .addFormDataPart("question", question.getText().toString())
                        .build();

                Request request = new Request.Builder()
                        .addHeader("token", almacen.getToken())
                        .post(formBody)
                        .url(url)
                        .build();

                cliente.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("Marco", "Pregunta enviada, onFailure");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), QuestionsActivity.this, QuestionsActivity.this);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("Marco", "Pregunta enviada, onResponse");
                        if (response.isSuccessful()) {
                            Log.i("Marco", "Succesful");
                            // The success body is never read, so it is closed to release the
                            // connection.
                            response.body().close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // getQuestions is asynchronous. The refreshed list appears
                                    // when generateLayout installs a new adapter, not through the
                                    // notify on the next line. There is no adapter yet while the
                                    // first fetch has not returned.
                                    getQuestions(tid);
                                    if (rView.getAdapter() != null) rView.getAdapter().notifyDataSetChanged();
                                }
                            });
                        } else {
                            // string() consumes the body, so it is read once and reused for both
                            // the log and the session check. Only a body containing the
                            // session-expired resource text leads to the login dialog.
                            String responseString = response.body().string();
                            Log.i("Marco", "No succesful :( " + responseString);
                            if(responseString.contains(getString(R.string.sessionexpired))) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.ShowAlertDialogLogin(QuestionsActivity.this, QuestionsActivity.this);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), QuestionsActivity.this, QuestionsActivity.this);
                                    }
                                });
                            }
                        }
                    }
                });

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }

    /**
     * Fetches the questions for a topic id. Unlike the post, the id goes as an HTTP header next to
     * the token, not as a form field or query parameter.
     */
    private void getQuestions(final int tid) {

        String url = HttpUrl.parse( getString(R.string.getforumquestionurl) )
                .newBuilder()
                .build()
                .toString();

        Request request = new Request.Builder()
                .addHeader("tid", String.valueOf(tid))
                .addHeader("token", almacen.getToken())
                .url(url)
                .build();

        cliente.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Marco", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), QuestionsActivity.this, QuestionsActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("Marco", "onRespons");
                if(response.isSuccessful()) {
                    Log.i("Marco", "Succesful");
                    // Parsing and sorting run here on the callback thread, one response at a time
                    // because they share the questions field. Only the adapter swap inside
                    // generateLayout touches views.
                    String responseString = response.body().string();
                    Log.i("Marco", responseString);
                    synchronized (QuestionsActivity.this) {
                        getQuestionsFromJSON(responseString);
                        questions = sortQuestions(questions);
                        generateLayout();
                    }
                } else {
                    // A non-2xx reply is classified by its text. Containing the session-expired
                    // string means re-login, and anything else gives the generic error.
                    String sessionexpireString = response.body().string();
                    Log.i("Marco", "No succesful :( " + sessionexpireString);
                    if(sessionexpireString.contains(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(QuestionsActivity.this, QuestionsActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), QuestionsActivity.this, QuestionsActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fills each question's dateObject from the date and hour joined by one space, then sorts the
     * same list in place by ascending id and returns it. For example, ids 7, 3, 5 come out as 3,
     * 5, 7. The parsed dates are not used in the ordering.
     */
    private ArrayList<QuestionModel> sortQuestions(ArrayList<QuestionModel> questions) {
        for (int i = 0; i < questions.size(); i++) {
            QuestionModel qm = questions.get(i);
            Log.i("Marco", "Formando dateObject questions, con el String " + qm.getDate() + " " + qm.getHour());
            qm.setDateObject(Utils.getDateFromStringWithHourAndBarDayFirst(qm.getDate() + " " + qm.getHour()));
        }

        Collections.sort(questions, new Comparator<QuestionModel>() {
            @Override
            public int compare(QuestionModel q1, QuestionModel q2) {
                return Integer.valueOf(q1.getId()).compareTo(Integer.valueOf(q2.getId()));
            }
        });

        // Logs the resulting order only and changes nothing.
        for(int i = 0; i < questions.size(); i++) {
            Log.i("Marco", "Después de ordenar, con el índice " + i + ", fecha " + questions.get(i).getDate() + " " + questions.get(i).getHour());
        }

        return questions;
    }

    /**
     * The adapter is built on the calling thread from the current questions reference, and only
     * setAdapter is posted to the UI thread. Each call replaces the previous adapter instead of
     * updating it.
     */
    private void generateLayout() {
        final QuestionAdapter adapter = new QuestionAdapter(questions, this, almacen, this, topic);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rView.setAdapter(adapter);
            }
        });
    }

    /**
     * Expects an object whose "data" array holds items with id, tid, uid, user, question, hour and
     * dateAt. getInt and getString throw if a key is missing. The catch then keeps the items
     * parsed so far: if the third item lacks "hour", the list holds two. A missing "data" array
     * gives an empty list.
     */
    private void getQuestionsFromJSON(String jsonData) {
        questions = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(jsonData);
            JSONArray questionsArray = response.getJSONArray("data");

            for (int i = 0; i < questionsArray.length(); i++) {
                QuestionModel question = new QuestionModel();
                JSONObject questionObject = questionsArray.getJSONObject(i);

                question.setId(questionObject.getInt("id"));
                question.setTid(questionObject.getInt("tid"));
                question.setUid(questionObject.getInt("uid"));
                question.setUser(questionObject.getString("user"));
                question.setQuestion(questionObject.getString("question"));
                question.setHour(questionObject.getString("hour"));
                question.setDate(questionObject.getString("dateAt"));

                questions.add(question);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish closes the activity before the superclass handles the up navigation.
        finish();
        return super.onSupportNavigateUp();
    }
}
