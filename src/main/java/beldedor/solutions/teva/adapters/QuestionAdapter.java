/*
 * RecyclerView adapter over a list of QuestionModel. onCreateViewHolder inflates question_item and
 * caches its three text views in a ViewHolder, and onBindViewHolder fills them for a position. The
 * list is kept by reference, so the caller must notify the adapter after changing it. The user
 * name is tinted with the event colour, which is read from Almacen at bind time.
 */
package beldedor.solutions.teva.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.model.QuestionModel;
import beldedor.solutions.teva.utils.Almacen;

import java.util.ArrayList;

/**
 * One row per forum question: who asked, the question, and its date and hour. It may be built off
 * the UI thread, so the constructor touches no view.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {

    private ArrayList<QuestionModel> questions;
    private Almacen almacen;

    public QuestionAdapter(ArrayList<QuestionModel> questions, Context context, Almacen almacen, Activity activity, String topic) {
        this.questions = questions;
        this.almacen = almacen;
    }

    /**
     * Each view is looked up once per inflated row, so binding does no findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView user;
        private TextView question;
        private TextView date;

        public ViewHolder(View itemView) {
            super(itemView);
            user = itemView.findViewById(R.id.user);
            question = itemView.findViewById(R.id.question);
            date = itemView.findViewById(R.id.date);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QuestionModel qm = questions.get(position);
        holder.user.setText(qm.getUser());
        // The colour is parsed on every bind, so a colour changed in Almacen shows on rows bound
        // afterwards. Almacen must hold a colour parseColor accepts.
        holder.user.setTextColor(Color.parseColor(almacen.getColor()));
        holder.question.setText(qm.getQuestion());
        // Date and hour are joined with one space.
        holder.date.setText(qm.getDate() + " " + qm.getHour());
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }
}
