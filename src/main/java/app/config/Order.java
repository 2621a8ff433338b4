package app.config;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

    private int number;
    private String title;
    private String status;
    private String note;
    private String code;
    private String owner;
    private String date;
    private int total;
    private ArrayList items;

    public String getDate() {
        return this.date;
    }

    public ArrayList getItems() {
        return this.items;
    }

    public String getStatus() {
        return this.status;
    }

    public String getOwner() {
        return this.owner;
    }

    public int getNumber() {
        return this.number;
    }

    public String getTitle() {
        return this.title;
    }

    public String getCode() {
        return this.code;
    }

    public int getTotal() {
        return this.total;
    }

    public void setDate(String s) {
        this.date = s;
    }

    public void setItems(ArrayList a) {
        this.items = a;
    }

    public void setStatus(String s) {
        this.status = s;
    }

    public void setOwner(String s) {
        this.owner = s;
    }

    public void setNumber(int n) {
        this.number= n;
    }

    public void setNote(String s){
        this.note = s;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    public void setCode(String s) {
        this.code = s;
    }

    public void setTotal(int n) {
        this.total = n;
    }

}
